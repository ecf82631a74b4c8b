/*
 * Robolectric tests that start the music app through AppHost, drive its screens, and check
 * playback, lyrics, the notification, the queue and the sleep timer. Intents the app starts for
 * PlayService are collected from the shadow application and passed to one ServiceController by
 * services(), standing in for the system. Playback time moves only when the paused main looper is
 * advanced by settle() or playOn(), and the shadow player's clock follows it. Tests read static
 * state in MusicPlayer, PlayService and MusicPlayerActivity, which clearPlayer() resets before and
 * after each test. start() must run before openLocal() or tab(), because both read main.
 */
package com.syterio.snowmusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.host.AppHost;
import com.syterio.snowmusic.host.AppTest;
import com.syterio.snowmusic.player.LrcProcess.LrcContent;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import cn.sharesdk.onekeyshare.OnekeyShare;
import server.CatalogueServer;

/** Issue 4 (player, PlayService, lyrics, notification, sleep timer): each job from the app's start. */
@Config(shadows = { PlaybackTest.DeviceTelephony.class, PlaybackTest.DevicePlayer.class })
public class PlaybackTest extends AppTest {
	/** A device tells a new call-state listener the state later, on the main thread, not inside listen(). */
	@Implements(TelephonyManager.class)
	public static class DeviceTelephony extends ShadowTelephonyManager {
		/**
		 * Posting super.listen to the main looper means the listener is registered, and gets its
		 * first call state, only when the looper next runs, not during the app's own listen()
		 * call.
		 */
		@Implementation
		protected void listen(PhoneStateListener listener, int events) {
			new Handler(Looper.getMainLooper()).post(() -> super.listen(listener, events));
		}
	}

	/** start() on a playing player changes nothing on a device; the shadow would queue a second song end. */
	@Implements(MediaPlayer.class)
	public static class DevicePlayer extends ShadowMediaPlayer {
		/**
		 * The guard calls super.start only when the player is not already STARTED, so a second
		 * start on a playing song leaves the shadow's completion schedule as it is.
		 */
		@Implementation
		protected void start() {
			if (getState() != State.STARTED)
				super.start();
		}
	}

	// ALBUM is the album index put in the intent, and ALBUM_NAME goes into the "album" extra
	// wrapped in 《》; job07 expects the player to send both back unchanged.
	private static final String ALBUM = "25", ALBUM_NAME = "云上的歌", SINGER = "叶知秋";

	// Built lazily by the first intent that services() finds. JUnit 4 makes a new test instance
	// for each test, so each test starts with null here.
	private ServiceController<PlayService> service;
	// Rises by one for each start command, so the first delivered intent gets id 1, the next 2,
	// and so on.
	private int startId;
	// The root activity that AppHost.startApp() returns; tab() casts it to MyTabHost.
	private Activity main;

	@Before
	public void device() {
		// Once the app is up, time moves only as a test plays on, frames 5 ms apart.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(5));
		// Registers an accelerometer so that job13's getDefaultSensor call, and the player's shake
		// listener, find a sensor.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Resets the statics before the test as well as after it, so values left by an earlier
		// test in the same JVM cannot leak in.
		clearPlayer();
	}

	// These statics outlive activities and services, so each one the tests set or read is returned
	// to a start value: empty online queue, sequential order, position 0, logged out, download and
	// collect flags on.
	@After
	public void clearPlayer() {
		MusicPlayer.MUSCI_MSG = 0;
		MusicPlayer.PLAY_ORDER = 0;
		MusicPlayer.position = 0;
		MusicPlayer.isPlaying = false;
		MusicPlayer.musicInfos = null;
		MusicPlayerActivity.isOnline = false;
		MusicPlayerActivity.mOlineMusicList = new ArrayList<>();
		PlayService.mediaPlayer = null;
		PlayService.isBuffering = false;
		ServerAccess.uid = 0;
		ServerAccess.loginType = 0;
		ServerAccess.activityName = "";
		GlobalValue.g_PlayDownload = null;
		GlobalValue.g_DownloadManager = null;
		GlobalValue.bPlayDown = true;
		GlobalValue.bCollect = true;
		OnekeyShare.lastText = null;
	}

	// ---------------------------------------------------------------- host

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SensorManager sensors() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Runs what the app posted back; each round lets a frame (5 ms) pass, which lifts layout barriers. */
	private static void settle(int rounds) {
		// Each round runs what AppHost has queued, then moves the main looper on 5 ms so one frame
		// passes, then sleeps 20 ms of real time so work on other threads can progress; settle(4)
		// is 20 ms of looper time and about 80 ms of wall time.
		for (int i = 0; i < rounds; i++) {
			AppHost.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Rethrown unchecked so the callers, including the lambdas in waitFor, need not
				// declare it.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Hands each service start the app made to PlayService, as the system would. */
	private void services() {
		// The first settle lets posted work issue its startService calls. After each start command
		// the loop settles again, so a start issued by the service itself (such as the next song)
		// is picked up in the same call.
		settle(4);
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; settle(4)) {
			// Only the first intent creates the service; later ones reuse the same controller, so
			// one PlayService instance handles every start, as a running service would.
			if (service == null)
				service = Robolectric.buildService(PlayService.class, i).create();
			service.withIntent(i).startCommand(0, ++startId);
		}
	}

	// Polls the condition with one settle per try and fails with the message after 400 tries,
	// which is at least 8 s of sleeping (400 × 20 ms).
	private void waitFor(String what, BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(what, i < 400);
			settle(1);
		}
	}

	// Moving the looper clock moves the shadow player's position, so any song end due within the
	// span fires; services() then delivers whatever starts that end caused.
	private void playOn(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		services();
	}

	// Plays to 100 ms past the end, so the completion fires: for a 5000 ms song at 1200 ms this
	// advances 5000 − 1200 + 100 = 3900 ms.
	private void toSongEnd() {
		playOn(PlayService.mediaPlayer.getDuration() - PlayService.mediaPlayer.getCurrentPosition() + 100);
	}

	/** The song ends with the sleep timer set that many minutes ago (it reads the wall clock). */
	private void songEndsWithTimerSetMinutesAgo(long minutes) throws InterruptedException {
		// Stops 100 ms short of the end, so set_time can be written just before the completion
		// checks it.
		playOn(PlayService.mediaPlayer.getDuration() - PlayService.mediaPlayer.getCurrentPosition() - 100);
		// set_time holds only minutes, so a minute turning between the write and the song end
		// would add one minute to the elapsed time the app computes.
		while (LocalTime.now().getSecond() >= 57) // no minute turns before the song's end
			Thread.sleep(100);
		// For 90 minutes this is 5,400,000 ms before now; formatted to the minute, it reads as
		// exactly that many minutes ago while the minute stays the same.
		long then = System.currentTimeMillis() - minutes * 60_000;
		prefs().edit().putString("set_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(then))).commit();
		// The last 200 ms take the song 100 ms past its end.
		playOn(200);
	}

	// services() follows the click so any PlayService start it made is delivered before the caller
	// asserts.
	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		services();
	}

	/** A tap on a row of a list as it shows it. */
	private void tap(ListView list, int position) {
		// The row view comes from the adapter for that position, and the position is also passed
		// as the id, so an item listener that reads the view, position or id sees the row as
		// shown.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		services();
	}

	private static int rows(ListView list) {
		// Counts data rows only: an adapter reporting 9 with one header and no footer gives 8.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private Intent startedActivity() {
		// A lambda cannot assign a local, so the one-slot array keeps the intent that made the
		// poll succeed; each poll takes the next started activity off the queue.
		Intent[] next = new Intent[1];
		waitFor("an activity started", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	private void start() {
		// The choreographer runs during startup so layouts and animations can finish.
		ShadowChoreographer.setPaused(false); // the start as the host runs it; nothing plays yet
		main = AppHost.startApp();
		AppHost.settle();
		// Paused again, frames come only from the looper advances in settle() and playOn().
		ShadowChoreographer.setPaused(true);
	}

	private Activity tab() {
		// The activity shown in the main tab host; openLocal goes one level deeper through
		// NativeMusicTab.
		return ((MyTabHost) main).getLocalActivityManager().getCurrentActivity();
	}

	private MusicPlayerActivity playLocal(int row) {
		start();
		return openLocal(row);
	}

	/** 本地音乐 on the main tab, then a row of its list. */
	private MusicPlayerActivity openLocal(int row) {
		// The click opens the nested 本地音乐 tab, and AppHost.settle() lets NativeMusicActivity
		// appear before its listView is read.
		tab().findViewById(R.id.native_music_layout).performClick();
		AppHost.settle();
		tap(((NativeMusicActivity) ((NativeMusicTab) tab()).getLocalActivityManager().getCurrentActivity()).listView, row);
		// The tap starts the player activity, which AppHost.follow() returns; services() then
		// hands its play intent to PlayService.
		MusicPlayerActivity player = (MusicPlayerActivity) AppHost.follow();
		services();
		return player;
	}

	/** The album 云上的歌 opened as the album list opens it, then a row of its songs. */
	private MusicPlayerActivity playOnline(int row) {
		start();
		// The extras match those the album list sends, including the 《》 around the album name.
		Intent intent = new Intent(main, OnlineSpecialContentActivity.class).putExtra("index", ALBUM)
				.putExtra("singer", SINGER).putExtra("album", "《" + ALBUM_NAME + "》");
		ListView list = Robolectric.buildActivity(OnlineSpecialContentActivity.class, intent).setup().get()
				.findViewById(R.id.my_collect_single_list);
		// Tapping before the eight songs arrive from the server would hit an empty list.
		waitFor("album songs listed", () -> rows(list) == 8);
		tap(list, row);
		MusicPlayerActivity player = (MusicPlayerActivity) AppHost.follow();
		services();
		return player;
	}

	private static ListView queue(MusicPlayerActivity player) {
		// Read by reflection from the private field musicListView, so the field name must stay as
		// it is.
		return ReflectionHelpers.getField(player, "musicListView");
	}

	private static HashMap<String, Object> online(int position) {
		// mOlineMusicList is the online queue; its maps carry the "index" and "name" that tests
		// compare against.
		return MusicPlayerActivity.mOlineMusicList.get(position);
	}

	private static String song(int position) {
		return online(position).get("index").toString();
	}

	/** What the player was given to play. */
	private static String playing() {
		// The shadow keeps the path or URL passed to setDataSource in the field dataSource, read
		// here by reflection.
		return ReflectionHelpers.getField(shadowOf(PlayService.mediaPlayer).getDataSource(), "dataSource");
	}

	private static String stream(String index) {
		// The streaming URL expected for a song index; assertions compare the whole string with
		// the player's source.
		return "http://media.example/music/" + index + ".mp3";
	}

	private static String file(int position) {
		// The local path of the play-list entry at that position, which the player gets as its
		// source.
		return MusicPlayer.musicInfos.get(position).getUrl();
	}

	/** That song of the online queue plays, streamed or from the copy 边听边存 keeps. */
	private static void assertPlaysOnline(int position) {
		assertEquals(position, MusicPlayer.position);
		String source = playing();
		// Either form passes, because 边听边存 may finish the cached copy before the song is played
		// again.
		assertTrue(source, source.equals(stream(song(position))) || source.endsWith("/SnowMusic/Cache/" + online(position).get("name")));
	}

	/** 边听边存's copy of that song, once written; the Download row follows it (polling the database
	 *  meanwhile would lock out the downloader's insert). */
	private File cachedCopy(int position) {
		// The copy counts as complete when its length equals the server's wav byte count; this
		// check does not touch the database.
		File copy = new File(Environment.getExternalStorageDirectory(), "SnowMusic/Cache/" + online(position).get("name"));
		waitFor("copy of " + copy, () -> copy.length() == CatalogueServer.wav().length);
		// Ten more rounds, about 200 ms of sleep, come before any database assertion the caller
		// makes.
		settle(10);
		return copy;
	}

	private View notification() {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1's RemoteViews are inflated into a throwaway FrameLayout, so their buttons
		// can be found and clicked; tapNotification then runs services() to deliver the resulting
		// starts.
		return shadowOf(nm).getNotification(1).contentView.apply(main, new FrameLayout(main));
	}

	private void tapNotification(int id) {
		notification().findViewById(id).performClick();
		services();
	}

	private static List<LrcContent> lyricsShown() {
		// The lines held by the static lyric view, read from its private mLrcList.
		return ReflectionHelpers.getField(MusicPlayerActivity.lrc_view, "mLrcList");
	}

	private static SharedPreferences prefs() {
		// The default preferences, where the settings pages and the timer store set_stop_time,
		// set_time and playinganddowlode.
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Signed in as LoginActivity signs in the server's sample user. */
	private static void logIn() {
		// uid 10001 is the user whose collection collectedOnServer() reads and job14 adds to.
		ServerAccess.code = "1";
		ServerAccess.number = "13012345678";
		ServerAccess.loginType = 0;
		ServerAccess.nickname = "雪域听众";
		ServerAccess.uid = 10001;
	}

	private static Set<String> collectedOnServer() {
		Set<String> indices = new HashSet<>();
		try {
			// Asks the server for user 10001's collection with only the "index" column; any
			// exception is rethrown unchecked so the call can run inside a BooleanSupplier.
			for (HashMap<String, Object> m : new ServerAccess(null).getConllect(10001, 0, new String[] { "index" }))
				indices.add(m.get("index").toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return indices;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void job01_localSongPlaysWithTitleNotificationAndProgress() {
		// Row 1 of the local list, so the title, artist and file come from index 1 of mp3list and
		// musicInfos.
		MusicPlayerActivity player = playLocal(1);
		String title = NativeMusicActivity.mp3list.get(1).get("title").toString();
		assertEquals(file(1), playing());
		assertTrue(PlayService.mediaPlayer.isPlaying());
		assertEquals(title, MusicPlayerActivity.lay3_musicName.getText().toString());
		assertEquals(NativeMusicActivity.mp3list.get(1).get("Artist"), MusicPlayerActivity.lay3_playerName.getText().toString());
		assertEquals(title, ((TextView) notification().findViewById(R.id.title_music_name)).getText().toString());
		// After 1000 ms the bar's maximum is the song's duration and its progress at least 1000,
		// and the elapsed-time text ends in ":01".
		playOn(1000);
		SeekBar bar = player.findViewById(R.id.progressBar);
		assertEquals(PlayService.mediaPlayer.getDuration(), bar.getMax());
		assertTrue(bar.getProgress() >= 1000);
		assertTrue(MusicPlayerActivity.whenTxt.getText().toString().endsWith(":01"));
	}

	@Test
	public void job02_onlineSongStreamsIsCachedAndThenPlaysFromTheFile() {
		// The first play streams; once the cached copy is complete, the download table points at
		// it, and tapping the same row plays the file instead.
		MusicPlayerActivity player = playOnline(0);
		String index = song(0);
		assertEquals(stream(index), playing());
		assertTrue(PlayService.mediaPlayer.isPlaying());
		File cached = cachedCopy(0);
		DatabaseUtil db = new DatabaseUtil(player);
		assertTrue(db.haveDownloadOver(Integer.parseInt(index)));
		assertEquals(cached.getPath(), db.getPlayDownOverMusic(index).get("file_url"));
		tap(queue(player), 0);
		assertEquals(cached.getPath(), playing());
		assertTrue(PlayService.mediaPlayer.isPlaying());
	}

	@Test
	public void job03_pauseResumePreviousNextFromPlayerAndNotification() {
		// The local list has three songs (positions 0 to 2), so previous from 0 wraps to 2 and
		// next from 2 wraps to 0.
		MusicPlayerActivity player = playLocal(0);
		click(player, R.id.playBtn);
		assertFalse(PlayService.mediaPlayer.isPlaying());
		click(player, R.id.playBtn);
		assertTrue(PlayService.mediaPlayer.isPlaying());
		click(player, R.id.last_music); // before the first: the last
		assertEquals(2, MusicPlayer.position);
		assertEquals(file(2), playing());
		click(player, R.id.next_music); // after the last: the first
		assertEquals(file(0), playing());

		// The same four actions are repeated through the notification's buttons, with the same
		// results.
		tapNotification(R.id.paly_pause_music);
		assertFalse(PlayService.mediaPlayer.isPlaying());
		tapNotification(R.id.paly_pause_music);
		assertTrue(PlayService.mediaPlayer.isPlaying());
		tapNotification(R.id.last_music);
		assertEquals(file(2), playing());
		tapNotification(R.id.next_music);
		assertEquals(file(0), playing());
		assertTrue(PlayService.mediaPlayer.isPlaying());
	}

	@Test
	public void job04_progressBarSeeks() {
		// The listener sees start tracking, the new progress, then stop tracking, the order a real
		// drag gives; settle(1) moves only 5 ms, so the position must fall between 1000 and 1100.
		SeekBar bar = playLocal(0).findViewById(R.id.progressBar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(1000);
		drag.onStopTrackingTouch(bar);
		settle(1);
		int at = PlayService.mediaPlayer.getCurrentPosition();
		assertTrue("position " + at, at >= 1000 && at < 1100);
		assertTrue(PlayService.mediaPlayer.isPlaying());
	}

	@Test
	public void job05_lyricsOfThePlayingSongFollowThePosition() {
		playOnline(0);
		// Four lyric lines are expected, the first being the song's name.
		waitFor("lyrics shown", () -> lyricsShown().size() == 4);
		assertEquals(online(0).get("name"), lyricsShown().get(0).getLrcStr());
		// Brings the song to 1.0 s, past the 0.8 s line but short of 1.2 s, so index 2 is current.
		playOn(1000 - PlayService.mediaPlayer.getCurrentPosition()); // lines at 0, 0.4, 0.8, 1.2 s
		assertEquals(2, (int) ReflectionHelpers.getField(MusicPlayerActivity.lrc_view, "mIndex"));
	}

	@Test
	public void job05_downloadedSongShowsItsOwnLyrics() {
		// Playing song 1 and then song 0 again checks that lyrics reload for a song that now comes
		// from the cached file.
		MusicPlayerActivity player = playOnline(0);
		File cached = cachedCopy(0);
		tap(queue(player), 1);
		waitFor("song 1 lyrics", () -> lyricsShown().get(0).getLrcStr().equals(online(1).get("name")));
		tap(queue(player), 0); // now from the cached file
		assertEquals(cached.getPath(), playing());
		waitFor("song 0 lyrics again", () -> lyricsShown().get(0).getLrcStr().equals(online(0).get("name")));
	}

	@Test
	public void job06_queuePagePlaysDownloadsAndRemoves() {
		// Tapping row 2 plays it; row 4 is then downloaded and removed through its own more menu,
		// while song 2 keeps playing.
		MusicPlayerActivity player = playOnline(0);
		ListView queue = queue(player);
		int size = queue.getAdapter().getCount();
		tap(queue, 2);
		assertEquals(2, MusicPlayer.position);
		assertEquals(stream(song(2)), playing());

		// One row view is built and used for both menu actions, download and then delete.
		View row = queue.getAdapter().getView(4, null, queue);
		row.findViewById(R.id.moreImg).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.music_more_lay).getVisibility());
		row.findViewById(R.id.music_btn_download).performClick();
		assertEquals("已加入下载!", ShadowToast.getTextOfLatestToast());
		assertTrue(new DatabaseUtil(player).haveDownload(Integer.parseInt(song(4))));

		String removed = song(4);
		row.findViewById(R.id.moreImg).performClick();
		row.findViewById(R.id.music_btn_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		services();
		// After the dialog is confirmed, both the adapter and the static queue shrink by one, and
		// the next song moves up to position 4.
		assertEquals(size - 1, queue.getAdapter().getCount());
		assertEquals(size - 1, MusicPlayerActivity.mOlineMusicList.size());
		assertNotEquals(removed, song(4));
		assertEquals(stream(song(2)), playing());
	}

	@Test
	public void job07_songPageCollectsDownloadsAndFindsAlbumAndSinger() throws Exception {
		prefs().edit().putString("playinganddowlode", "false").commit(); // 边听边存 off: nothing cached
		// Collecting while logged out opens LoginActivity; after logIn() it is stored locally and,
		// polled by waitFor, on the server.
		MusicPlayerActivity player = playOnline(0);
		String index = song(0);
		View page = MusicPlayerActivity.lay3_musicName.getRootView();
		page.findViewById(R.id.collect_btn).performClick();
		assertEquals(LoginActivity.class.getName(), startedActivity().getComponent().getClassName());

		logIn();
		page.findViewById(R.id.collect_btn).performClick();
		assertEquals("收藏成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(new DatabaseUtil(player).haveConllect(Integer.parseInt(index)));
		waitFor("collected on the server", () -> collectedOnServer().contains(index));
		page.findViewById(R.id.download_btn).performClick();
		assertEquals("已加入下载!", ShadowToast.getTextOfLatestToast());
		assertTrue(new DatabaseUtil(player).haveDownload(Integer.parseInt(index)));

		// smaller_menus opens the menu whose album and singer buttons start the two list
		// activities with the extras checked below.
		click(player, R.id.smaller_menus);
		click(player, R.id.music_play_album_btn);
		Intent album = startedActivity();
		assertEquals(OnlineSpecialContentActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(ALBUM, album.getStringExtra("index"));
		assertEquals("《" + ALBUM_NAME + "》", album.getStringExtra("album"));
		click(player, R.id.music_play_singer_btn);
		Intent singer = startedActivity();
		assertEquals(OnlinePlayerContentListActivity.class.getName(), singer.getComponent().getClassName());
		assertEquals("111", singer.getStringExtra("index"));
		assertEquals(SINGER, singer.getStringExtra("singer"));
	}

	@Test
	public void job08_playingSongIsAddedToASongMenu() {
		// The playing song is local row 1; the menu is inserted straight into the database, so the
		// add page lists it as row 0.
		MusicPlayerActivity player = playLocal(1);
		new DatabaseUtil(player).insertMenu("路上", "", "", 0, 0, "", ""); // a menu as 新建歌单 makes it
		click(player, R.id.smaller_menus);
		click(player, R.id.music_play_add_btn);
		tap((ListView) AppHost.follow().findViewById(R.id.songMenuList), 0);
		assertEquals(" 添加成功", ShadowToast.getTextOfLatestToast());
		// The menu then holds exactly one song, with the title and file of play-list position 1.
		List<HashMap<String, Object>> songs = new DatabaseUtil(player).queryMusicMenuList("路上");
		assertEquals(1, songs.size());
		assertEquals(MusicPlayer.musicInfos.get(1).getTitle(), songs.get(0).get("musicName"));
		assertEquals(file(1), songs.get(0).get("url"));
	}

	@Test
	public void job09_playingSongIsShared() {
		// The share text must contain the playing song's name between < and >.
		MusicPlayerActivity player = playOnline(3);
		click(player, R.id.smaller_menus);
		click(player, R.id.music_play_share_btn);
		assertTrue(OnekeyShare.lastText, OnekeyShare.lastText.contains("<" + online(3).get("name") + ">"));
	}

	@Test
	public void job10_sleepTimerOf90MinutesStopsAtTheSongEnd() throws InterruptedException {
		// The stop-time dialog's item 4 is 90 minutes, shown as saved in preferences and on the
		// settings label.
		start();
		tab().findViewById(R.id.setBtn).performClick();
		Activity settings = AppHost.follow();
		settings.findViewById(R.id.set_stop_lay).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("90", prefs().getString("set_stop_time", ""));
		assertEquals("90分钟后停止", ((TextView) settings.findViewById(R.id.musicStopTimeTxt)).getText().toString());
		settings.finish();

		openLocal(0);
		// With the timer set 90 minutes ago, the song end stops playback on song 0 and resets
		// set_stop_time to "0".
		songEndsWithTimerSetMinutesAgo(90);
		assertEquals(0, MusicPlayer.position);
		assertEquals(file(0), playing());
		assertFalse(PlayService.mediaPlayer.isPlaying());
		assertEquals("0", prefs().getString("set_stop_time", ""));
	}

	@Test
	public void job11_headerButtonResumesAPausedSongOrOpensThePlayer() {
		// While a song plays, the header cover shows the playing drawable and a started animation.
		MusicPlayerActivity player = playLocal(0);
		View cover = main.findViewById(R.id.musicPlayImgBtn);
		assertEquals(R.drawable.icon_music_playing, shadowOf(cover.getBackground()).getCreatedFromResId());
		assertTrue(cover.getAnimation().hasStarted());
		click(player, R.id.playBtn);
		assertFalse(PlayService.mediaPlayer.isPlaying());
		// With the player closed and the song paused, the first tap resumes it without starting an
		// activity; the second tap, while it plays, opens the player.
		player.finish();
		cover.performClick();
		assertTrue(PlayService.mediaPlayer.isPlaying());
		assertTrue(MusicPlayer.isPlaying);
		assertNull(shadowOf(app()).getNextStartedActivity());
		cover.performClick();
		assertEquals(MusicPlayerActivity.class.getName(), startedActivity().getComponent().getClassName());
	}

	@Test
	public void job12_phoneCallPausesAndItsEndResumes() {
		// Ringing and off-hook both leave the song paused; idle resumes the same file.
		playLocal(0);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(PlayService.mediaPlayer.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(PlayService.mediaPlayer.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(PlayService.mediaPlayer.isPlaying());
		assertEquals(file(0), playing());
	}

	@Test
	public void job13_shakeSkipsToTheNextSong() throws InterruptedException {
		playLocal(0);
		Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The first event is at rest; 60 ms later x jumps from 0 to 60, which the player treats as
		// a shake and answers with the next song.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		Thread.sleep(60); // the player times the shake by the wall clock
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 60, 0, 9.8f }).build());
		services();
		assertEquals(1, MusicPlayer.position);
		assertEquals(file(1), playing());
	}

	@Test
	public void job14_collectedSongPlaysAfterAPause() throws Exception {
		// Song 1027 is put in user 10001's collection before the app starts, so the collection
		// list shows exactly that one row.
		logIn();
		new ServerAccess(null).addToConllect(1027, 10001);
		MusicPlayerActivity player = playLocal(0);
		click(player, R.id.playBtn);
		assertFalse(MusicPlayer.isPlaying);
		player.finish();
		tab().findViewById(R.id.breakBtn).performClick(); // back from 本地音乐 to 我的音乐
		tab().findViewById(R.id.myCollectSingleLayout).performClick();
		AppHost.settle();
		ListView list = tab().findViewById(R.id.my_collect_single_list);
		waitFor("collection listed", () -> rows(list) == 1);
		// Tapping the collected song streams 1027 even though the local song was paused.
		tap(list, 0);
		AppHost.follow();
		services();
		assertEquals(stream("1027"), playing());
		assertTrue(PlayService.mediaPlayer.isPlaying());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void playOrderButtonCyclesAndSongEndFollowsIt() {
		// Each press moves the order on: 0, then 1 (random), then 3 (single), then back to 0; song
		// ends follow the current order.
		MusicPlayerActivity player = playLocal(1);
		click(player, R.id.shuffle_music);
		assertEquals(1, MusicPlayer.PLAY_ORDER);
		assertEquals("随机模式", ShadowToast.getTextOfLatestToast());
		click(player, R.id.shuffle_music);
		assertEquals(3, MusicPlayer.PLAY_ORDER);
		assertEquals("单曲模式", ShadowToast.getTextOfLatestToast());
		toSongEnd(); // single loop: the same song again
		assertEquals(1, MusicPlayer.position);
		assertTrue(PlayService.mediaPlayer.isPlaying());

		click(player, R.id.shuffle_music);
		assertEquals(0, MusicPlayer.PLAY_ORDER);
		assertEquals("顺序模式", ShadowToast.getTextOfLatestToast());
		// In sequential order, position 1 moves to 2; at 2, the last song, the end leaves the
		// position and stops playback.
		toSongEnd(); // sequential: the next
		assertEquals(2, MusicPlayer.position);
		assertEquals(file(2), playing());
		toSongEnd(); // sequential after the last: nothing more
		assertEquals(2, MusicPlayer.position);
		assertFalse(PlayService.mediaPlayer.isPlaying());
	}

	@Test
	public void randomOrderCanPickEverySongIncludingTheLast() {
		playLocal(0);
		MusicPlayer.PLAY_ORDER = 1;
		Set<Integer> picked = new HashSet<>();
		// With argument 2, 300 draws must cover 0, 1 and 2.
		for (int i = 0; i < 300; i++)
			picked.add(service.get().getRandomIndex(2));
		assertEquals(Set.of(0, 1, 2), picked);
		// In random order the song end plays whichever position was picked.
		toSongEnd();
		assertEquals(file(MusicPlayer.position), playing());
		assertTrue(PlayService.mediaPlayer.isPlaying());
	}

	@Test
	public void onlineQueueWrapsAtBothEndsAndStopsAfterTheLastInOrder() {
		// The online queue wraps at both ends on previous and next, but in sequential order
		// playback stops at the last song.
		MusicPlayerActivity player = playOnline(0);
		int last = MusicPlayerActivity.mOlineMusicList.size() - 1;
		click(player, R.id.last_music);
		assertPlaysOnline(last);
		click(player, R.id.next_music);
		assertPlaysOnline(0);
		click(player, R.id.last_music);
		toSongEnd(); // sequential after the last: it stops there
		assertEquals(last, MusicPlayer.position);
		assertFalse(PlayService.mediaPlayer.isPlaying());
	}

	@Test
	public void lrcLinesAreTimedSortedAndMetadataSkipped() {
		LrcProcess lrc = new LrcProcess();
		// The ti line and the untagged line give no entries; the line with two stamps gives two;
		// texts are trimmed and sorted by time.
		lrc.readLRC("[ti:歌]\r\n[00:03.00]三\n[00:01.5][01:02.25]一和二\n[00:02.123] 二 \nno tag\n");
		List<LrcContent> lines = lrc.getLrcContent();
		assertEquals(4, lines.size());
		// Stamps are minutes, seconds and a fraction: [00:01.5] is 1500 ms, [00:02.123] 2123 ms,
		// and [01:02.25] is 60 000 + 2000 + 250 = 62250 ms.
		int[] times = { 1500, 2123, 3000, 62250 };
		String[] texts = { "一和二", "二", "三", "一和二" };
		for (int i = 0; i < 4; i++) {
			assertEquals(times[i], lines.get(i).getLrc_time());
			assertEquals(texts[i], lines.get(i).getLrcStr());
		}
	}

	@Test
	public void emptyPlayListNextDoesNothingAndPlayOrderStillCycles() {
		start();
		// With an empty play list, the header button still opens the player, next leaves position
		// 0 and nothing plays, and the order button still cycles.
		MusicPlayer.musicInfos = new ArrayList<>(); // every song removed from the play list
		main.findViewById(R.id.musicPlayImgBtn).performClick();
		MusicPlayerActivity player = (MusicPlayerActivity) AppHost.follow();
		click(player, R.id.next_music);
		assertEquals(0, MusicPlayer.position);
		assertFalse(MusicPlayer.isPlaying);
		click(player, R.id.shuffle_music);
		assertEquals(1, MusicPlayer.PLAY_ORDER);
		assertEquals("随机模式", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void queueTapShowsItsSongTheReplacedStreamIsReleasedAndLyricsStopWithTheService() {
		MusicPlayerActivity player = playOnline(0);
		MediaPlayer first = PlayService.mediaPlayer;
		ListView queue = queue(player);
		// The title changes before services() runs, so the activity sets it itself on the tap.
		queue.performItemClick(queue.getAdapter().getView(2, null, queue), 2, 2);
		assertEquals(online(2).get("name"), MusicPlayerActivity.lay3_musicName.getText().toString());
		services();
		assertPlaysOnline(2);
		// The first stream's player has been released and is in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// No assertion follows; the test passes when advancing the clock past the destroyed
		// service throws nothing.
		service.destroy();
		playOn(2000); // the lyric refresh would run on without a player
	}

	@Test
	public void sleepTimerStopsOnlyOnceItsMinutesHavePassed() throws InterruptedException {
		playLocal(0);
		// Button six stores 60 minutes.
		Robolectric.buildActivity(SetStopTimeActivity.class).setup().get().findViewById(R.id.set_out_Btn_six).performClick();
		assertEquals("60", prefs().getString("set_stop_time", ""));
		// At 59 of 60 minutes the end plays position 1; at 60 it stops there and clears both
		// set_stop_time and set_time to "0".
		songEndsWithTimerSetMinutesAgo(59); // 59 of 60 minutes: the next song
		assertEquals(1, MusicPlayer.position);
		assertTrue(PlayService.mediaPlayer.isPlaying());
		songEndsWithTimerSetMinutesAgo(60); // 60: it stops, and the timer is cleared
		assertEquals(1, MusicPlayer.position);
		assertFalse(PlayService.mediaPlayer.isPlaying());
		assertEquals("0", prefs().getString("set_stop_time", ""));
		assertEquals("0", prefs().getString("set_time", ""));
	}
}
