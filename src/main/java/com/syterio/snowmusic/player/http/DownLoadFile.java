/*
 * Downloads one file over HTTP on an AsyncTask and reports progress and completion through a
 * DownloadInterface. setDownloadData and setInterface fill in the source, target and listener;
 * startDownload then resumes from a given byte offset, while startPlayDown always fetches from the
 * start and deletes the partial file if stopped. The background task and the caller share the
 * public fields: bDel, bStart, bStop and the run counter are read between blocks to end the copy,
 * and pro and clenght carry the bytes written and the expected total back out. Each task also
 * fetches the album for uid into album before connecting.
 */
package com.syterio.snowmusic.player.http;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.syterio.snowmusic.player.interfaces.DownloadInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownLoadFile {
	/**
	 * Passed back in every callback; setDownloadData leaves it unchanged and sets uid instead.
	 */
	public int index;//位置
	public int uid ;//文件的在服务器上的ID号

	public String fileName;
	public String savePath;
	public String album = "";
	public String urlString;
	/**
	 * Total length as text; it ends the Range header on a resume and is replaced by the total
	 * computed from the response.
	 */
	public String clenght;
	public int pro;
	public boolean bStart = true;
	public boolean bDel = false;
	public int run;//开始下载的次数,旧的下载线程见到后不再写文件
	public boolean bStop = false;//暂停过,下载线程写完手上这一块就停下,其后的继续也不能让它接着下
	
	public DownloadInterface mInterface;
	public ProgressDialog DownloadDialog=null;  //下载进度条
	
	public void setDownloadData(int idx,String url, String path, String name)
	{
		urlString = url;
		savePath = path;
		fileName = name;
		uid = idx;
	}
	public void setInterface(DownloadInterface dInterface)
	{
		mInterface = dInterface;
	}

	public void startDownload(int lenght) 
	{
		// Incrementing run before the new task captures it makes any earlier task for this file
		// stop at its next block.
		run++;
		bStop = false;
		DownFile(urlString, savePath,fileName,lenght);
	}
	public void startPlayDown()
	{
		
		// Always from offset 0, so no Range header is sent and the file is overwritten.
		PlayDownFile(urlString, savePath,fileName,0);
	}
	public Boolean DownFile(final String urlString,final String savePath,final String fileName,final int slenght)
	{
		// Snapshot compared with run at each block and at completion.
		final int myRun = run;
		new AsyncTask<Integer, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Integer... params) 
			{
				try {
					album = "";
					ServerAccess sa = new ServerAccess(null);
					album = sa.getAlbum(uid);
					HttpURLConnection connection = null;
					InputStream inputStream = null;
					try {
						connection = (HttpURLConnection)new URL(urlString).openConnection();
				        connection.getReadTimeout();
				        if(clenght== null) clenght = "0";
				        String bytes = "bytes=";
				        bytes += Integer.toString(slenght);
				        // Example: resuming at slenght 1000 with clenght "5000" sends
				        // bytes=1000-5000; with slenght 0 no Range header is sent and the whole
				        // file is requested.
				        bytes += "-"+clenght;
				        connection.setRequestMethod("POST");

				        connection.setRequestProperty("User-Agent", "NetFox");
				        if(slenght >0)
				        {
					        connection.setRequestProperty("RANGE",bytes);
				        }

				        inputStream = connection.getInputStream();
					}
					catch (MalformedURLException e) 
					{
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}   
					String savePathString = savePath + "/" + fileName;			        
					//文件是否存在，不存在创建目录
					File file = new File(savePathString);
					if(!file.getParentFile().exists()){  
					    file.getParentFile().mkdirs();
					}
					OutputStream outputStream;
					try 
					{
						// Appends when resuming so earlier bytes are kept; from offset 0 the file
						// is truncated.
						outputStream = new FileOutputStream(file,slenght > 0);
						byte[] buffer = new byte[4 * 1024]; 
						// The content length counts only the bytes still to come, so the offset is
						// added back: 4000 remaining from offset 1000 gives a total of 5000.
						// HttpURLConnection reports -1 when the length is unknown.
						Integer FileLength = connection.getContentLength() + slenght;
						clenght = FileLength.toString();
						Integer count = 0;
						Integer havedownlength = slenght;
						while ((count = inputStream.read(buffer)) > 0) 
						{
							// A deleted or superseded task drops the block in hand without writing
							// it.
							if (bDel || myRun != run)
							{
								break;
							}
							outputStream.write(buffer,0,count);
							havedownlength += count;
							pro = havedownlength;
							if (mInterface != null)
							{
								mInterface.downloadding(index,havedownlength, FileLength,!bStart || bStop);
							}
							if (bStart == false || bStop)
							{	
								break;
							}
						}
						outputStream.flush();
						outputStream.close();
						// Completion is reported only by the current, unstopped task; clearing
						// bStart afterwards keeps the fallback below from also reporting a stop.
						if (bStart == true && !bStop && myRun == run){
							mInterface.downloadOver(index,FileLength,savePathString);
							bStart = false;
						}
					} 
					catch (FileNotFoundException e) 
					{
						Log.e("error", e.getMessage() + " 1");
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						Log.e("error", e.getMessage() + " 2");
						e.printStackTrace();
					}
				}
				catch (Exception e)
				{
					Log.e("error", e.getMessage() + " 2");
					e.printStackTrace();
				}
				// Only a failed request or copy leaves bStart set; the file then reports itself
				// stopped, so its manager keeps the progress and goes on to the next.
				if (bStart == true && !bStop && myRun == run)
				{
					bStart = false;
					mInterface.downloadding(index, pro, clenght == null ? 0 : Integer.parseInt(clenght), true);
				}
				return null;
			}
		}.execute(0);
		return true;
	}
	public Boolean PlayDownFile(final String urlString,final String savePath,final String fileName,final int slenght)
	{
		new AsyncTask<Integer, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Integer... params) 
			{
				try {
					album = "";
					ServerAccess sa = new ServerAccess(null);
					album = sa.getAlbum(uid);
					HttpURLConnection connection = null;
					InputStream inputStream = null;
					try {
						connection = (HttpURLConnection)new URL(urlString).openConnection();
				        connection.getReadTimeout();
				        if(clenght== null) clenght = "0";
				        String bytes = "bytes=";
				        bytes += Integer.toString(slenght);
				        bytes += "-"+clenght;
				        connection.setRequestMethod("POST");

				        connection.setRequestProperty("User-Agent", "NetFox");
				        if(slenght >0)
				        {
					        connection.setRequestProperty("RANGE",bytes);
				        }

				        inputStream = connection.getInputStream();
					}
					catch (MalformedURLException e) 
					{
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}   
					String savePathString = savePath + "/" + fileName;			        
					//文件是否存在，不存在创建目录
					File file = new File(savePathString);
					if(!file.getParentFile().exists()){  
					    file.getParentFile().mkdirs();
					}
					OutputStream outputStream;
					try 
					{
						outputStream = new FileOutputStream(file,slenght > 0);
						byte[] buffer = new byte[4 * 1024]; 
						// No offset is added here, since this path always starts at 0.
						Integer FileLength = connection.getContentLength();
						clenght = FileLength.toString();
						Integer count = 0;
						Integer havedownlength = slenght;
						while ((count = inputStream.read(buffer)) > 0) 
						{
							outputStream.write(buffer,0,count);
							havedownlength += count;
							pro = havedownlength;
							if (mInterface != null)
							{
								// Inside this loop only bStart stops the copy; bStop, bDel and run
								// are not checked.
								mInterface.downloadding(index,havedownlength, FileLength,!bStart);
							}
							if (bStart == false)
							{	
								break;
							}
						}
						outputStream.flush();
						outputStream.close();
						if (bStart == true){
							mInterface.downloadOver(index,FileLength,savePathString);
							bStart = false;
						}
						else
						{
							 // A copy stopped by clearing bStart leaves no partial file behind.
							 file.delete(); 
						}
					} 
					catch (FileNotFoundException e) 
					{
						Log.e("error", e.getMessage() + " 1");
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						Log.e("error", e.getMessage() + " 2");
						e.printStackTrace();
					}
				}
				catch (Exception e)
				{
					Log.e("error", e.getMessage() + " 2");
					e.printStackTrace();
				}
				return null;
			}
		}.execute(0);
		return true;
	}						
}
