/*
 * Start-up screen that prepares global download state, rebuilds the music table and then moves to
 * MyTabHost. onCreate creates the shared GlobalValue download objects only if they are still null
 * and calls readDownload. It then starts the background scan and reads the push and flag
 * preferences. The scan reads local tracks, gives each one the album of a matching downloaded row
 * by name, and inserts them into the database. When it finishes, or when it fails partway, it
 * publishes progress, and the progress callback runs on the UI thread to open MyTabHost and close
 * this screen.
 */
package com.syterio.snowmusic.player.push;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.baidu.android.pushservice.PushManager;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.MyTabHost;
import com.syterio.snowmusic.player.R;
import com.syterio.snowmusic.player.http.DownloadManager;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.PlayDownload;
import com.syterio.snowmusic.player.utils.MediaUtil;

import java.util.HashMap;
import java.util.List;

public class PushDemoActivity extends Activity implements OnClickListener {
	private List<Mp3Info> mp3Infos;
	private MediaUtil mediaUtil;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_layout);
		if (GlobalValue.g_DownloadManager == null)
			GlobalValue.g_DownloadManager = new DownloadManager(this);
		if (GlobalValue.g_PlayDownload == null)
			GlobalValue.g_PlayDownload = new PlayDownload(this);
		GlobalValue.g_DownloadManager.readDownload();
		start();
		try {
			// These settings are stored as strings. Any value other than "true" (case ignored)
			// parses to false. An exception from the push calls skips both flag reads, so
			// GlobalValue.bPlayDown and bStartUpdate keep their earlier values.
			SharedPreferences spf = PreferenceManager
					.getDefaultSharedPreferences(this);
			// 以apiKey的方式登录
			if (spf.getString("push", "yes").equals("yes"))
				PushManager.startWork(getApplicationContext(),
						0, "YOUR_PUSH_API_KEY");
			else
				PushManager.stopWork(getApplicationContext());
			GlobalValue.bPlayDown = Boolean.parseBoolean(spf.getString(
					"playinganddowlode", "true"));
			GlobalValue.bStartUpdate = Boolean.parseBoolean(spf.getString(
					"update", "true"));
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Navigation happens in onProgressUpdate rather than onPostExecute, so it runs once, when
	 * publishProgress is called at the end of doInBackground.
	 */
	private void start() {
		new AsyncTask<Integer, Integer, Integer>() {
			protected Integer doInBackground(Integer... params) {
				try {
					DatabaseUtil databaseUtil = new DatabaseUtil(
							PushDemoActivity.this);
					// The table is emptied first, so every launch rebuilds it from the current
					// scan and old rows do not build up.
					databaseUtil.clearMusicList();
					List<HashMap<String, Object>> downMusic = databaseUtil.queryDownLoadList();
					mediaUtil = new MediaUtil();
					// This list holds downloaded entries first and then MediaStore tracks, so
					// downloaded songs are inserted too.
					mp3Infos = mediaUtil.getMp3Infos(PushDemoActivity.this);
					if (mp3Infos.size() != 0) {
						for (int i = 0; i < mp3Infos.size(); i++) {
							String musicName = mp3Infos.get(i).getTitle()
									.toString();
							String playerName = mp3Infos.get(i).getArtist()
									.toString();
							long duration = mp3Infos.get(i).getDuration();
							long size = mp3Infos.get(i).getSize();
							String url = mp3Infos.get(i).getUrl();
							String album = mp3Infos.get(i).getAlbum();
							// The loop does not stop at the first match, so when several
							// downloaded rows share a title, the album of the last one wins.
							for (int j = 0; j < downMusic.size(); j++) {
								if (musicName.equals(downMusic.get(j).get(
										"name").toString())) {
									album = downMusic.get(j).get("album")
											.toString();
								}
							}
							databaseUtil.insertMusic(musicName, playerName,
									duration, size, url, album);
						}
					} else {
						// When the library is empty, this pause keeps the start screen visible for
						// about two seconds before it moves on.
						Thread.sleep(2000);
					}
				} catch (Exception e) {
				}
				// This runs even after an exception, which may leave part of the table filled, so
				// the app always leaves this screen.
				publishProgress(0);
				return null;
			}

			protected void onProgressUpdate(Integer... values) {
				Intent intent = new Intent(PushDemoActivity.this, MyTabHost.class);
				startActivity(intent);
				finish();
				super.onProgressUpdate(values);
			}

		}.execute(0);
	}
}
