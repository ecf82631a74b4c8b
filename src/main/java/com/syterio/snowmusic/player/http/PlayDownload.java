/*
 * Runs one download for the song being played, outside DownloadManager's queue. download() halts
 * any earlier file by clearing its start flag, rejects names that resolve outside the cache
 * folder, and when the database has no finished record for the song, starts a new DownLoadFile and
 * keeps it with its item. On completion the callback records the song as finished, using the kept
 * item. DownloadManager calls havePlaydown and stop to halt this file before its queue handles the
 * same uid.
 */
package com.syterio.snowmusic.player.http;

import android.content.Context;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.interfaces.DownloadInterface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class PlayDownload {
	private DownLoadFile mDownloadFile;
	private Context mContext;
	private HashMap<String, Object> mMap;
	public PlayDownload(Context context){
		this.mContext = context;
	}
	public void stop(){
		// Only the start flag is cleared; the reference is kept, so havePlaydown still matches its
		// uid afterwards.
		if(mDownloadFile != null)
			mDownloadFile.bStart = false;
	}
	public boolean havePlaydown(int uid){
		boolean bHave = false;
		if(mDownloadFile != null && mDownloadFile.uid == uid){
			bHave = true;
		}
		return bHave;
	}
	public void download(HashMap<String, Object> item) {
		// The earlier file is halted before any check, so even an item rejected below ends it.
		if(mDownloadFile != null)
			mDownloadFile.bStart = false;
    	int index = Integer.parseInt(item.get("index").toString());
		// A name such as "../x.mp3" is rejected; the halted earlier file then stays in
		// mDownloadFile.
		if(!isInsideFolder(GlobalValue.getSDcardPath() + GlobalValue.CacheFile, item.get("name").toString())){
			return;
		}

		DatabaseUtil util = new DatabaseUtil(mContext);
		// For a song already finished nothing starts, and mDownloadFile and mMap keep their
		// earlier values.
		if(!util.haveDownloadOver(index)){
			DownLoadFile downLoadFile = new DownLoadFile();
			downLoadFile.bStart = true;
			downLoadFile.setDownloadData(index, item.get("music_file").toString(), GlobalValue.getSDcardPath() + GlobalValue.CacheFile,item.get("name").toString());
			downLoadFile.pro = 0;
			downLoadFile.index = 0;
			downLoadFile.uid = index;
			downLoadFile.setInterface(downloadInterface);
			downLoadFile.startPlayDown();
			mDownloadFile = downLoadFile;
			mMap = item;
		}
    }
	/**
	 * Canonical paths resolve "..", and the separator is appended so a sibling folder is not
	 * accepted by prefix: base /sd/SnowMusic/Cache with name "../Cache2/a" gives
	 * /sd/SnowMusic/Cache2/a, which does not start with "/sd/SnowMusic/Cache/". An IOException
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
    private DownloadInterface downloadInterface = new DownloadInterface() {
		
		@Override
		public void downloadOver(int index, int length, String save_path) {
			DatabaseUtil util = new DatabaseUtil(mContext);
			// The item's index value serves as the song's uid; checking first keeps a song from
			// being recorded as finished twice.
			if(!util.haveDownloadOver(Integer.parseInt(mMap.get("index").toString()))){
				String album = mDownloadFile.album;
				if(album == null){
					album = "";
				}
				util.insertDownloadOver(Integer.parseInt(mMap.get("index").toString()), mMap.get("name").toString(), mMap.get("singer").toString(), album, mMap.get("icon_url").toString(), GlobalValue.getSDcardPath() + GlobalValue.CacheFile+"/"+mMap.get("name").toString(),mMap.get("music_file").toString());
			}
			
		}
		
		@Override
		public void downloadding(int index, int max, int fileMax, boolean bState) {
			
			
		}
	};

}
