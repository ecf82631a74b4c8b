package com.syterio.snowmusic.player.http;

import android.content.Context;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.interfaces.DownloadInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the download queue as two lists kept aligned by position. Entry i of mDataList describes
 * entry i of downLoadFiles, so every removal must hit both lists at the same index. At most one
 * entry runs at a time; nowDown is its position, or -1 when none is running. The download
 * thread's callbacks and the calls that change the queue hold the manager in turn: they share these
 * lists and one DatabaseUtil, each of whose methods closes the helper's one database when done.
 */
public class DownloadManager {
	private ArrayList<HashMap<String, Object>> mDataList;
	private DatabaseUtil databaseUtil;
	private ArrayList<DownLoadFile> downLoadFiles;
	private int nowDown = -1;
	private Context mContext;
	private DownloadInterface mInterface = null;
	private boolean bDownloadding = false;
	public DownloadManager(Context context) {
		downLoadFiles = new ArrayList<DownLoadFile>();
		databaseUtil = new DatabaseUtil(context);
		mDataList = new ArrayList<HashMap<String, Object>>();
		mContext = context;
	}
	public void setInterFace(DownloadInterface inter){
		mInterface = inter;
	}
	/**
	 * Callback shared by every queued DownLoadFile; index is the position the file carried when it
	 * reported.
	 */
	private DownloadInterface downloadInterface = new DownloadInterface() {
		
		@Override
		public void downloadOver(int index, int length, String save_path) {
			synchronized (DownloadManager.this) {
				try {
					DownLoadFile download = downLoadFiles.get(index);
					if(download.album == null){
						download.album = "";
					}
					// Final state 1 marks the row finished, with the byte length stored as its
					// progress.
					databaseUtil.updateDownload(download.uid, length + "", download.clenght, save_path, download.album,1);  
					downLoadFiles.remove(index);
					mDataList.remove(index);
					bDownloadding = false;
					nowDown = -1;
					// Renumbers the remaining entries before picking the next one, since the removal
					// shifted every later position down by one.
					startReDownload();
					if(mInterface != null)
						mInterface.downloadOver(index, length, save_path);
				} catch (Exception e) {
				}
			}
		}
		
		@Override
		public void downloadding(int index, int progress, int length, boolean stopped) {
			synchronized (DownloadManager.this) {
				try {
					DownLoadFile download = downLoadFiles.get(index);
					download.pro = progress;
					// Progress is written to the database only when stopped is set; otherwise it is
					// kept in memory.
					if(stopped)
						databaseUtil.updateDownload(download.uid, progress + "", download.clenght, "", "",0);
					// A failed download stops itself while it is still the running entry; the next one
					// starts.
					if(stopped && index == nowDown)
						stop(index);
					if(mInterface != null)
						mInterface.downloadding(index, progress, length, false);
				} catch (Exception e) {
				}
			}
			
		}
	};
	public void stop(int index){
		DownLoadFile download = downLoadFiles.get(index);
		download.bStart = false;
		// The running thread ends at its next read, even when start() comes before that read.
		download.bStop = true;
		// A new scan is needed only when the stopped entry was the running one or nothing was
		// running.
		if(nowDown == index || nowDown == -1){
			bDownloadding = false;
			startDownload();
		}
			
	}
	public void start(int index){
		DownLoadFile download = downLoadFiles.get(index);
		download.bStart = true;
		if(!bDownloadding){
			startDownload();
		}
	}
	public void allStart(){
		allStop();
		for(int i = 0;i < downLoadFiles.size();i++){
			DownLoadFile download = downLoadFiles.get(i);
			download.bStart = true;
		}
		if(!bDownloadding){
			startDownload();
		}
	}
	public void allStop(){
		for(int i = 0;i < downLoadFiles.size();i++){
			DownLoadFile download = downLoadFiles.get(i);
			download.bStart = false;
		}
	}
	/**
	 * Removes only the first entry with this uid.
	 */
	public void deleteDownForUid(int uid){
		for(int i = 0;i < downLoadFiles.size();i++){
			DownLoadFile download = downLoadFiles.get(i);
			if(download.uid != uid) continue;
			
			removeAt(i);
			break;
			
		}
	}
	/**
	 * Removes one entry from both lists. If the running entry, or none, was removed, everything is
	 * renumbered and a new scan starts. Otherwise the entries from the gap on are renumbered, and
	 * the running position moves down when the gap lies before it.
	 */
	private void removeAt(int index){
		mDataList.remove(index);
		downLoadFiles.remove(index);
		if(nowDown == index || nowDown == -1){
			bDownloadding = false;
			startReDownload();
		}else {
			for(int i = index;i < downLoadFiles.size();i++){
				DownLoadFile download = downLoadFiles.get(i);
				download.index = i;
			}
			if(index < nowDown)
				nowDown--;
		}
	}
	public synchronized void deleteDown(int index){
		try {
			DownLoadFile download = downLoadFiles.get(index);
			download.bStart = false;
			download.bDel = true;
			HashMap<String, Object> obj = mDataList.get(index);
			// The cached file is deleted only when its name resolves inside the cache folder.
			String cacheDir = GlobalValue.getSDcardPath() + GlobalValue.CacheFile;
			String name = obj.get("name").toString();
			if(isInsideFolder(cacheDir, name)){
				File file = new File(cacheDir + "/"+name);
				deleteFile(file);
			}
			// The "index" value holds the uid, as readDownload sets it.
			databaseUtil.deleteDown(Integer.parseInt(obj.get("index").toString()));
			removeAt(index);
		} catch (Exception e) {
		}
	}
	public boolean getStartState(int index){
		DownLoadFile download = downLoadFiles.get(index);
		return download.bStart;
	}
	public synchronized void readDownload() {
		mDataList = databaseUtil.getDownload(-1, 0);
		downLoadFiles.clear();
		nowDown = -1;
		bDownloadding = false;
		for (int i = 0; i < mDataList.size(); i++) {
			HashMap<String,Object> download = mDataList.get(i);
			String url = download.get("url").toString();
			int uid = Integer.parseInt(download.get("uid").toString());
			// Stores the uid under "index" because deleteDown reads the database key from there.
			download.put("index", uid);
			download.put("file_url", url);
			DownLoadFile downloadFile = new DownLoadFile();
			downloadFile.bStart = false;
			downloadFile.index = i;
			// Missing progress fields default to a total of "0" and 0 done.
			String pro_max = "0";
			if(download.get("pro_max") != null){
				pro_max = download.get("pro_max").toString();
			}
			downloadFile.clenght = pro_max;
			int pro = 0;
			if(download.get("pro") != null){
				pro = Integer.parseInt(download.get("pro").toString());
			}
			downloadFile.pro = pro;
			downloadFile.setDownloadData(uid, url, GlobalValue.getSDcardPath() + GlobalValue.CacheFile,download.get("name").toString());
			downloadFile.setInterface(downloadInterface);
			downLoadFiles.add(downloadFile);
		}
	}
	/**
	 * Returns -1 for a position past the end and 0 when the stored length is not a number.
	 */
	public int getLength(int index){
		try {
			if(downLoadFiles.size() <= index) return -1;
			
			DownLoadFile download = downLoadFiles.get(index);
			int length = Integer.parseInt(download.clenght);
			return length;
		} catch (Exception e) {
		}
		return 0;
	}
	public int getPro(int index){
		try {
			if(downLoadFiles.size() <= index) return -1;
			
			DownLoadFile download = downLoadFiles.get(index);
			return download.pro;
		} catch (Exception e) {
		}
		return 0;
	}
	public ArrayList<HashMap<String, Object>> getDataList() {
		return mDataList;
	}
	public int getSize(){
		return mDataList.size();
	}
	public synchronized void addDownload(HashMap<String, Object> item) {
		try {
			item.put("pro", 0);
			item.put("pro_max", 100);
			String album = "";
			if(item.get("album") != null){
				album = item.get("album").toString();
			}
			int uid = Integer.parseInt(item.get("index").toString());
			// Names that resolve outside the cache folder, such as "../x", are rejected before
			// anything is written.
			if(!isInsideFolder(GlobalValue.getSDcardPath() + GlobalValue.CacheFile, item.get("name").toString())){
				return;
			}
			// A playback download of the same uid is halted before the queued copy is added.
			if(GlobalValue.g_PlayDownload.havePlaydown(uid)){
				GlobalValue.g_PlayDownload.stop();
			}
			// Songs already recorded as finished are not queued again.
			if(!databaseUtil.haveDownloadOver(uid)){
				databaseUtil.insertDownload(Integer.parseInt(item.get("index").toString()), item.get("name").toString(), item.get("singer").toString(), album, item.get("icon_url").toString(), GlobalValue.getSDcardPath() + GlobalValue.CacheFile+"/"+item.get("name").toString(),item.get("music_file").toString());
				DownLoadFile downloadFile = new DownLoadFile();
				downloadFile.bStart = true;
				downloadFile.setDownloadData(Integer.parseInt(item.get("index").toString()), item.get("music_file").toString(), GlobalValue.getSDcardPath() + GlobalValue.CacheFile,item.get("name").toString());
				downloadFile.pro = 0;
				// Appended at the end, so its index equals the list size before adding.
				downloadFile.index = downLoadFiles.size();
				downloadFile.setInterface(downloadInterface);
				downLoadFiles.add(downloadFile);
				mDataList.add(item);
				if(!bDownloadding)
					startDownload();
			}
			
		} catch (Exception e) {
		}
	}

	/**
	 * Canonical paths resolve ".." and links first. The separator suffix rejects a sibling such as
	 * "Cache2" next to "Cache", as well as a name resolving to the folder itself. Any I/O error
	 * counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the text after the last "/", or null when there is none.
	 */
	public String getFileName(String pathandname){         

		int start=pathandname.lastIndexOf("/");
		if(start!=-1){
		return pathandname.substring(start+1); 
		}else{
		return null;
		}

	}
	/**
	 * Starts the first flagged entry whose song is not yet finished, then returns. A finished song
	 * met on the way is dropped from the queue, which then scans afresh. nowDown is left at -1 when
	 * nothing starts.
	 */
	public synchronized void startDownload(){
		try {
			int count = downLoadFiles.size();
			for(int i = 0;i < count;i++){
				DownLoadFile download = downLoadFiles.get(i);
				if(!download.bStart) continue;
				if(GlobalValue.g_PlayDownload.havePlaydown(download.uid)){
					GlobalValue.g_PlayDownload.stop();
				}
				if(!databaseUtil.haveDownloadOver(download.uid)){
					download.startDownload(download.pro);
					nowDown = i;
					bDownloadding = true;
					return;
				}else {
					// Nothing runs during a scan, so the removal renumbers the queue and scans it
					// again.
					nowDown = -1;
					deleteDownForUid(download.uid);
					return;
				}
			}
			nowDown = -1;
		} catch (Exception e) {
		}
	}
	/**
	 * Realigns each file's index with its current position so callbacks report the right slot.
	 */
	public void startReDownload(){
		int count = downLoadFiles.size();
		for(int i = 0;i < count;i++){
			DownLoadFile download = downLoadFiles.get(i);
			download.index = i;
		}
		startDownload();
	}
	/**
	 * Deletes children first, because a directory must be empty before File.delete can remove it.
	 * Failures are ignored.
	 */
	public void deleteFile(File file) { 

		try {
			if (file.exists()) {
			    if (file.isFile()) {
			        file.delete(); 
			    } else if (file.isDirectory()) {
			        File files[] = file.listFiles();
			        for (int i = 0; i < files.length; i++) {
			            this.deleteFile(files[i]);
			        } 
			    } 
			    file.delete(); 
			}
		} catch (Exception e) {
		}
	    
	} 
}
