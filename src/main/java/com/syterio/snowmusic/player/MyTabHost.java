/*
 * Hosts six tab activities behind a two-button header, sliding between them, and keeps a round
 * now-playing header button in step with the shared player state in MusicPlayer and PlayService.
 * onCreate builds the tabs and registers playerInterface with MusicPlayerActivity. Between
 * onResume and onPause it is also registered with PlayService, so track changes call
 * changePlayHeader. The header button either resumes a paused MediaPlayer in place or opens
 * MusicPlayerActivity. Back must be pressed three times within about three seconds to stop
 * playback and finish, and an update check can run once at creation.
 */
package com.syterio.snowmusic.player;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.Toast;

import com.renmelio.lazyloaderdemo.cache.MusicPlayerImageLoader;
import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.interfaces.PlayerInterface;
import com.syterio.snowmusic.player.utils.MediaUtil;
import com.syterio.snowmusic.player.utils.MusicPlayer;
import com.syterio.snowmusic.player.utils.TabHostAnim;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class MyTabHost extends TabActivity {

	/**
	 * Tab indices are positions in the order addContent adds the tabs; each tab's tag string is
	 * its index plus one.
	 */
	private final int TAB_1 = 0;
	private final int TAB_2 = 1;
	private final int TAB_3 = 2;
	private final int TAB_4 = 3;
	private final int TAB_5 = 4;
	private final int TAB_6 = 5;

	private TabHost mTabHost;
	private Button myMusicBtn, onLineMusicBtn;
	private Intent mIntent1, mIntent2;
	private AnimaAccess mAnimaAccess;
	private ImageButton musicImgBtn;
	private View selectedView;
	/**
	 * Static, so the back-press count is shared by every instance and reset from a background
	 * task.
	 */
	static int backcount = 0;
	private Animation operatingAnim;
	private ImageView playImageView;
	private ImageView musicImg;
	/**
	 * Set after the header button resumes playback in place, and cleared in onResume, so only one
	 * in-place resume happens per resume of this activity.
	 */
	private boolean bPopup = false;
	private NotificationManager manager;
	private NotificationManager notificationManager;

	private Notification notification;
	private RemoteViews contentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);
		// Fills the view fields that changePlayHeader uses in onResume, together with
		// operatingAnim loaded just below.
		init();
		this.operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.rotate_anim);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator makes the rotation run at a constant rate instead of the default
		// easing.
		operatingAnim.setInterpolator(lin);
		mAnimaAccess = new AnimaAccess(this);
		MusicPlayerActivity.mMainPlayerInterface = playerInterface;
		GlobalValue.mParentContext = this;
		startCon();
		// Type 0 asks for a dialog when the server reports a newer version.
		getAppMark(0);

		receiver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.example.notification.ServiceReceiver.play");
		filter.addAction("com.example.notification.ServiceReceiver.next");
		filter.addAction("com.example.notification.ServiceReceiver.last");

		// The same receiver is unregistered in onDestroy.
		this.registerReceiver(receiver, filter);
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		icon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_launcher);
		if (!isOpenNetwork()) {
			Toast.makeText(this, "无网络连接，请检查您的网络!", Toast.LENGTH_SHORT).show();
		}
	}

	private Bitmap icon;

	// 更新ui
	BroadcastReceiver onClickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			contentView.setTextViewText(R.id.music_title, "1");
		}

	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// Exceptions are swallowed so super.onDestroy still runs, for example when
		// g_DownloadManager was never set.
		try {
			GlobalValue.g_DownloadManager.allStop();
			manager.cancel(1);
		} catch (Exception e) {
		}
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		// TabHostAnim is filled when the header button starts MusicPlayerActivity. It is applied
		// once here and then cleared, so later pauses use the default transition.
		if (TabHostAnim.in != 0 && TabHostAnim.out != 0) {
			super.overridePendingTransition(TabHostAnim.in, TabHostAnim.out);
			TabHostAnim.clear();
		}
		// Detaching the callback keeps playNext from touching this activity's views while it is in
		// the background.
		PlayService.mInterface = null;
		MobclickAgent.onPause(this); /*** 页面时长的统计 ***/
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Re-arms the one in-place resume that the header button allows.
		bPopup = false;
		changePlayHeader();
		PlayService.mInterface = playerInterface;
		MobclickAgent.onResume(this); /*** 页面时长的统计 ***/
		super.onResume();
	}

	public void startCon() {
		new AsyncTask<Integer, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Integer... params) {

				return null;
			}

		}.execute(0);
	}

	private PlayerInterface playerInterface = new PlayerInterface() {

		@Override
		public void playStatic(int isPlaying) {

		}

		@Override
		public void playNext(int nPosition) {
			changePlayHeader();
		}
	};

	/**
	 * Three cases. If a MediaPlayer exists and is paused, the rotation stops. If it exists and
	 * MusicPlayer.isPlaying is set, the current track's cover is loaded into the header and the
	 * button spins. If there is no MediaPlayer, the play icon is shown (unless musicImg is
	 * visible) and the rotation stops.
	 */
	private void changePlayHeader() {
		if (MusicPlayer.isPlaying) {
			playImageView
					.setBackgroundResource(R.drawable.icon_music_playing_round);
		} else {
			playImageView
					.setBackgroundResource(R.drawable.icon_music_play_round);
		}
		if (PlayService.mediaPlayer != null && !MusicPlayer.isPlaying) {
			musicImgBtn.clearAnimation();
		} else {
			if (PlayService.mediaPlayer != null) {
				playImageView
						.setBackgroundResource(R.drawable.icon_music_playing_round);
				playImageView.setVisibility(View.GONE);

				MusicPlayerImageLoader imageLoader = new MusicPlayerImageLoader(this);
				// Online tracks take the cover from the icon_url entry of mOlineMusicList at
				// MusicPlayer.position. Local tracks use the MusicInfo image URL.
				if (MusicPlayerActivity.isOnline == true) {
					imageLoader.DisplayImageBack(
							MusicPlayerActivity.mOlineMusicList
									.get(MusicPlayer.position).get("icon_url")
									.toString(), musicImgBtn, false,
							R.drawable.icon_music_playing, musicImg,
							playImageView);
				} else {
					// Exceptions, such as a null musicInfos or a position out of range, are
					// swallowed, leaving the header as already set above.
					try {
						if (!MusicPlayer.musicInfos.get(MusicPlayer.position)
								.getImageUrl().toString().equals("")) {
							imageLoader.DisplayImageBack(
									MusicPlayer.musicInfos
											.get(MusicPlayer.position)
											.getImageUrl().toString(),
									musicImgBtn, false,
									R.drawable.icon_music_playing, musicImg,
									playImageView);
							musicImg.setVisibility(View.GONE);
							playImageView.setVisibility(View.GONE);
						} else {

							musicImg.setVisibility(View.GONE);
							musicImgBtn
									.setBackgroundResource(R.drawable.icon_music_playing);
							playImageView.setVisibility(View.VISIBLE);
							playImageView
									.setBackgroundResource(R.drawable.icon_music_playing_round);

							musicImgBtn.startAnimation(operatingAnim);
						}
					} catch (Exception e) {

					}

				}

				// Runs in both the online and the local case, so the button spins whenever a
				// player exists and is playing.
				musicImgBtn.startAnimation(operatingAnim);
			} else {
				if (musicImg.getVisibility() != View.VISIBLE) {
					playImageView
							.setBackgroundResource(R.drawable.icon_music_play_round);
				}
				musicImgBtn.clearAnimation();
			}
		}
	}

	private void init() {
		mTabHost = getTabHost();
		myMusicBtn = (Button) findViewById(R.id.myMusicBtn);
		onLineMusicBtn = (Button) findViewById(R.id.onLineMusicBtn);
		musicImgBtn = (ImageButton) findViewById(R.id.musicPlayImgBtn);
		musicImg = (ImageView) findViewById(R.id.musicPlayImg);
		playImageView = (ImageView) findViewById(R.id.imgPlayScro);
		// One listener serves all three header buttons and branches on the view id.
		myMusicBtn.setOnClickListener(onClickListener);
		onLineMusicBtn.setOnClickListener(onClickListener);
		musicImgBtn.setOnClickListener(onClickListener);
		// Matches the tab that addContent shows first, so tapping the My Music button at start
		// does nothing.
		selectedView = myMusicBtn;

		addContent();
	}

	/**
	 * Inflates tab_style as the indicator view and uses nId as the tab's tag. The tab's content is
	 * the given activity intent.
	 */
	private void setTabIndicator(String titleString, int nId, Intent intent) {
		View view = LayoutInflater.from(mTabHost.getContext()).inflate(
				R.layout.tab_style, null);
		String idString = String.valueOf(nId);
		TabHost.TabSpec localTabSpec = mTabHost.newTabSpec(idString).setIndicator(view)
				.setContent(intent);
		mTabHost.addTab(localTabSpec);
	}

	/**
	 * Maps caller ids to hidden tabs: 0 to TAB_4, 1 to TAB_3, 2 to TAB_5, and anything else to
	 * TAB_6. The old view slides out to the left and the new one slides in from the right, each
	 * over 300 ms.
	 */
	public void createInActivity(int nId, Bundle bData) {
		int nTab;
		if (nId == 0) {
			nTab = TAB_4;
		} else if (nId == 1) {
			nTab = TAB_3;
		} else if (nId == 2) {
			nTab = TAB_5;
		} else {
			nTab = TAB_6;
		}
		// A null bundle leaves the previous GlobalValue.BundleValues in place.
		if (bData != null) {
			GlobalValue.BundleValues = bData;
		}

		// The first animation is started before setCurrentTab, while getCurrentView still returns
		// the outgoing tab. After the switch, the same call returns the incoming tab.
		mTabHost.getCurrentView().startAnimation(
				mAnimaAccess.moveAnimationSelf(0.0f, -1.0f, 0.0f, 0.0f, 300,
						false));
		mTabHost.setCurrentTab(nTab);
		mTabHost.getCurrentView().startAnimation(
				mAnimaAccess.moveAnimationSelf(1.0f, 0.0f, 0.0f, 0.0f, 300,
						false));

	}

	/**
	 * This is the reverse of createInActivity. The current view slides out to the right and TAB_1
	 * slides in from the left.
	 */
	public void returnToActivity(int nId) {
		View mView = mTabHost.getCurrentView();
		mView.startAnimation(mAnimaAccess.moveAnimationSelf(0.0f, 1.0f, 0.0f,
				0.0f, 300, false));
		mTabHost.setCurrentTab(TAB_1);
		mTabHost.getCurrentView().startAnimation(
				mAnimaAccess.moveAnimationSelf(-1.0f, 0.0f, 0.0f, 0.0f, 300,
						false));
	}

	/**
	 * Tabs are added in the order TAB_1 through TAB_6, so the TAB_ constants index these intents.
	 */
	private void addContent() {
		// ==本地音乐==
		mIntent1 = new Intent(this, NativeMusicManageActivity.class);

		// ==在线音乐==
		mIntent2 = new Intent(this, OnlineTab.class);

		// ==下载==
		Intent mIntent3 = new Intent(this, DownLoadTab.class);

		// ==手机音乐==
		Intent mIntent4 = new Intent(this, NativeMusicTab.class);

		Intent mIntent5 = new Intent(this, MyCollectSingleActivity.class);

		Intent mIntent6 = new Intent(this, MusicMenuContentActivity.class);
		mIntent1.putExtra("mIntent1", true);
		mIntent2.putExtra("mIntent2", true);

		// Tags become the strings "1" through "6" because each index is offset by one.
		setTabIndicator("", TAB_1 + 1, mIntent1);
		setTabIndicator("", TAB_2 + 1, mIntent2);
		setTabIndicator("", TAB_3 + 1, mIntent3);
		setTabIndicator("", TAB_4 + 1, mIntent4);
		setTabIndicator("", TAB_5 + 1, mIntent5);
		setTabIndicator("", TAB_6 + 1, mIntent6);
		mTabHost.setCurrentTab(TAB_1);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the button of the tab already shown does nothing; init() starts selectedView at
			// myMusicBtn because TAB_1 is shown first.
			if (selectedView == v)
				return;
			// Duration in milliseconds shared by both slide animations below.
			int nAnmTime = 300;
			switch (v.getId()) {
			// My Music slides the current tab out to the right and brings TAB_1 in from the left.
			// The online button mirrors this in the opposite direction.
			case R.id.myMusicBtn:
				mTabHost.getCurrentView().startAnimation(
						mAnimaAccess.moveAnimationSelf(0.0f, 1.0f, 0.0f, 0.0f,
								nAnmTime, false));
				mTabHost.setCurrentTab(TAB_1);
				mTabHost.getCurrentView().startAnimation(
						mAnimaAccess.moveAnimationSelf(-1.0f, 0.0f, 0.0f, 0.0f,
								nAnmTime, false));
				onLineMusicBtn.setBackgroundResource(R.drawable.online);
				myMusicBtn.setBackgroundResource(R.drawable.mymusic);

				selectedView = v;
				break;
			case R.id.onLineMusicBtn:
				mTabHost.getCurrentView().startAnimation(
						mAnimaAccess.moveAnimationSelf(0.0f, -1.0f, 0.0f, 0.0f,
								nAnmTime, false));
				mTabHost.setCurrentTab(TAB_2);
				mTabHost.getCurrentView().startAnimation(
						mAnimaAccess.moveAnimationSelf(1.0f, 0.0f, 0.0f, 0.0f,
								nAnmTime, false));
				onLineMusicBtn.setBackgroundResource(R.drawable.btn_online_music_s);
				myMusicBtn
						.setBackgroundResource(R.drawable.btn_mymusic_normal);

				selectedView = v;
				break;

			case R.id.musicPlayImgBtn:
				Intent intent = new Intent(MyTabHost.this,
						MusicPlayerActivity.class);
				// With no playlist yet, the local list is loaded through MediaUtil. If it is
				// empty, a toast is shown and the player screen is not opened.
				if (MusicPlayer.musicInfos == null) {
					MediaUtil mediaUtil = new MediaUtil();
					MusicPlayer.setMp3Info(mediaUtil
							.getMp3Infos(MyTabHost.this));
					if (MusicPlayer.musicInfos.size() <= 0) {
						Toast.makeText(MyTabHost.this, "播放列表里没有歌曲。",
								Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					// A paused player is resumed right here instead of opening the player screen.
					// The header is then refreshed and the method returns.
					if (MusicPlayer.musicInfos.size() > 0) {
						if (PlayService.mediaPlayer != null
								&& !PlayService.mediaPlayer.isPlaying()) {
							// Resumes in place only when the service is not flagged by isBuffering and
							// no resume has happened since onResume.
							if (!PlayService.isBuffering && !bPopup) {
								PlayService.mediaPlayer.start();
								MusicPlayer.isPlaying = true;
								bPopup = true;
								changePlayHeader();
								return;
							}
						}
					}
				}
				// Records the launching screen in ServerAccess before MusicPlayerActivity starts.
				ServerAccess.activityName = "MyTabHost";
				startActivity(intent);
				// The enter and exit transition is stored here and applied in onPause, which runs
				// once the new activity covers this one.
				TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				break;
			}
		}
	};

	/**
	 * Back presses are counted. The first press moves the count from 0 to 1, shows a toast and
	 * schedules a reset. The second press moves it to 2. A third press before the reset stops the
	 * player, re-enables the update check, stops downloads, cancels notification 1 and finishes.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (backcount == 2) {
				if (PlayService.mediaPlayer != null) {
					PlayService.mediaPlayer.stop();
				}
				MusicPlayer.isPlaying = false;
				GlobalValue.bCheckUpdate = true;
				try {
					GlobalValue.g_DownloadManager.allStop();
				} catch (Exception e) {
				}
				manager.cancel(1);
				finish();
			} else {
				backcount++;
				if (backcount == 1) {
					Toast.makeText(this, "再按一次返回键关闭程序",
							Toast.LENGTH_SHORT).show();
					// Sleeps three seconds off the main thread and then zeroes backcount. This is
					// what bounds the three presses in time.
					new AsyncTask<Integer, Integer, Integer>() {

						@Override
						protected Integer doInBackground(Integer... params) {
							try {
								Thread.sleep(3000);
							} catch (Exception e) {

							}
							backcount = 0;
							return null;
						}

					}.execute(0);
				}
			}
			// Returning true consumes every back event, so the default finish never runs.
			return true;
		}
		return super.dispatchKeyEvent(event);

	}

	private ServiceReceiver receiver;

	/*
	 * Notification
	 */
	private void addNotificaction() {
		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.music_notification);
		// 点击发送广播

		Intent buttonIntent = new Intent(
				"com.example.notification.ServiceReceiver.play");

		// 这里加了广播，所及INTENT的必须用getBroadcast方法
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				buttonIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.paly_pause_music,
				pendingIntent);
		buttonIntent = new Intent("com.example.notification.ServiceReceiver.next");
		pendingIntent = PendingIntent.getBroadcast(this, 0,
				buttonIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.next_music,
				pendingIntent);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setContent(remoteViews).setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(icon).setOngoing(true).setTicker("藏族音乐");
		manager.notify(1, builder.getNotification());

	}

	/**
	 * Posts id 1 as a no-clear, ongoing notification through notificationManager with the
	 * music_notify layout. Its content intent targets PlayService.
	 */
	private void setMsgNotification() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("2");
		Intent buttonIntent = new Intent("1");
		PendingIntent pendButtonIntent = PendingIntent.getBroadcast(this, 0,
				buttonIntent, 0);

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "";
		long when = System.currentTimeMillis();
		notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_NO_CLEAR
				| Notification.FLAG_ONGOING_EVENT;

		contentView = new RemoteViews(getApplicationContext()
				.getPackageName(), R.layout.music_notify);
		int version = Build.VERSION.SDK_INT;
		notification.contentView = contentView;
		Intent intent = new Intent(this, PlayService.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(1, notification);

		Intent intentButton = new Intent("ONCLICK");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				intentButton, 0);
		contentView.setOnClickPendingIntent(R.id.btn_stop, pendButtonIntent);

	}

	/**
	 * Runs only while both global flags are set. Clearing bCheckUpdate means the check happens
	 * once until the back exit sets it again.
	 */
	private void getAppMark(final int type) {
		if (!GlobalValue.bCheckUpdate) {
			return;
		}
		if (!GlobalValue.bStartUpdate) {
			return;
		}
		GlobalValue.bCheckUpdate = false;
		new AsyncTask<Integer, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					ServerAccess mServerAccess = new ServerAccess(
							MyTabHost.this);
					String[] mArraySS = { "version", "content", "appstore" };
					ArrayList<HashMap<String, Object>> mData = mServerAccess
							.getAppMsg(mArraySS);
					// Any failure, including an empty result from getAppMsg, is swallowed before
					// publishProgress. In that case mAppMap stays unset and no dialog appears.
					mAppMap = mData.get(0);
					// publishProgress moves the result to the main thread, where onProgressUpdate
					// may show the dialog.
					publishProgress(0);
				} catch (Exception e) {

				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (type == 0) {
					if (mAppMap == null) {
						return;
					}
					float nVersion = Float.parseFloat(mAppMap.get("version")
							.toString());
					// The server version is compared with 1.2 as a float. For example, "1.3" shows
					// the update dialog, while "1.2" or "1.10" (which parses as 1.1) does not.
					if (1.2f < nVersion) {
						new AlertDialog.Builder(MyTabHost.this)
								.setTitle("发现新版本!")
								.setMessage(mAppMap.get("content").toString())
								.setPositiveButton("更新",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int i) {
												Uri uri = Uri.parse(mAppMap
														.get("appstore")
														.toString());
												Intent it = new Intent(
														Intent.ACTION_VIEW, uri);
												it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(it);
											}
										}).setNegativeButton("取消", null).show();
					}
				} else {
					Uri uri = Uri.parse(mAppMap.get("appstore").toString());
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);

				}
				super.onProgressUpdate(values);
			}

		}.execute(0);

	}

	private HashMap<String, Object> mAppMap;

	/**
	 * Reports a network only when an active network exists and says it is available. No active
	 * network gives false.
	 */
	public boolean isOpenNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isAvailable();
		}
		return false;

	}

}
