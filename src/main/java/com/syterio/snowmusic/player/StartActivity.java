/*
 * Splash screen that prepares the shared download objects and then rebuilds the local music table
 * in the background. It clears the table, scans the device with MediaUtil and inserts one row per
 * track. When the scan is done, or fails, it opens MyTabHost and closes itself.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.http.DownloadManager;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.PlayDownload;
import com.syterio.snowmusic.player.utils.MediaUtil;

import java.util.List;

public class StartActivity extends Activity {

	
	private List<Mp3Info> mp3Infos;
	private MediaUtil mediaUtil;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_layout);
		
		//初始化下载管理
		if (GlobalValue.g_DownloadManager==null) {
			GlobalValue.g_DownloadManager = new DownloadManager(this);
		}
		if (GlobalValue.g_PlayDownload==null) {
			GlobalValue.g_PlayDownload = new PlayDownload(this);
		}
		// Runs on the main thread before the background load starts.
		GlobalValue.g_DownloadManager.readDownload();
		
		//开始加载数据
		start();
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 异步加载数据库信息
	 */
	private void start() {
		new AsyncTask<Integer,Integer,Integer>() {

			@Override
			protected Integer doInBackground(Integer... params) {
				//加载数据并跳转播放器页面
				try {
					DatabaseUtil databaseUtil = new DatabaseUtil(StartActivity.this);
					// The table is cleared first, so tracks removed from the device do not stay
					// listed.
					databaseUtil.clearMusicList();
					//加载音乐
					mediaUtil = new MediaUtil();
					mp3Infos = mediaUtil.getMp3Infos(StartActivity.this);
					if (mp3Infos.size()!=0) {
						//发现本地音乐，将本地音乐写入数据库
						for (int i=0; i<mp3Infos.size();i++) {
							String musicName = mp3Infos.get(i).getTitle().toString();//音乐标题
							String playerName = mp3Infos.get(i).getArtist().toString();//艺术家
							long duration = mp3Infos.get(i).getDuration();//时长
							long size = mp3Infos.get(i).getSize();//文件大小
							String url = mp3Infos.get(i).getUrl();//地址
							String album = mp3Infos.get(i).getAlbum();//专辑
							databaseUtil.insertMusic(musicName,playerName,duration,size,url,album);
						}
					}else {
						// With no tracks the load is instant, so this pause keeps the splash
						// screen visible for about two seconds.
						Thread.sleep(2000);
					}
				} catch (Exception e) {}
				// Reached after success and after any caught exception, so the app moves on even
				// if the scan fails.
				publishProgress(0);
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Runs on the main thread, where starting an activity is allowed, and finishes the
				// splash so Back does not return to it.
				Intent intent = new Intent(StartActivity.this,MyTabHost.class);
				startActivity(intent);
				finish();
				super.onProgressUpdate(values);
			}
			
		}.execute(0);
	}
	
}
