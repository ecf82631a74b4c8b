/*
 * Checks the app's download queue through its own screens while downloads run on the app's
 * threads. Between the app and the server sits SlowLink, an HTTP proxy reached through the
 * http.proxyPort system property. While a hold is set, it stops each music body after a set number
 * of bytes and lets the rest through only on release(), so tests can pause, resume and delete at
 * known points. Each test observes what the threads share: GlobalValue.g_DownloadManager, the
 * download table (over 0 for unfinished, 1 for finished), files in the cache folder, and the rows
 * the lists draw. waitFor polls from the test thread without running the main looper, and then
 * idles it, so list updates the threads posted happen only then. The superclass's @Before runs
 * first. freshStart then resets statics, opens the link and starts the app, and openLink shuts the
 * link and sends traffic straight to the server again.
 */
package com.syterio.snowmusic.player;

import static com.syterio.snowmusic.host.AppHost.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.host.AppHost;
import com.syterio.snowmusic.host.AppTest;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import server.CatalogueServer;

public class DownloadTest extends AppTest {
	private SlowLink link;
	private MyTabHost main;

	@Before
	public void freshStart() throws IOException {
		GlobalValue.g_DownloadManager = null;
		GlobalValue.g_PlayDownload = null;
		ServerAccess.activityName = "";
		MusicPlayer.musicInfos = null;
		MusicPlayer.PLAY_ORDER = 0;
		MusicPlayer.isPlaying = false;
		MusicPlayerActivity.isOnline = false;
		PlayService.mediaPlayer = null;
		// The link must be up before the start so the app's first requests go through it. Its
		// argument is the server's port, which the link forwards to.
		link = new SlowLink(AppHost.startServer());
		main = (MyTabHost) AppHost.startApp();
		AppHost.settle();
	}

	@After
	public void openLink() {
		// Stopping releases any held bodies, so server threads are not left waiting out their 20
		// seconds, and points http.proxyPort back at the server.
		link.stop();
	}

	@Test
	public void downloadFromOnlineListShowsProgressThenLandsInDownloadsAndLibrary() throws Exception {
		// Each music body then stops after 8192 bytes. A progress of exactly 8192 marks a download
		// that has reached the hold.
		link.hold(8192);
		String name = download(hotList(), 0);
		assertEquals("已加入下载!", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(name), names(rows(0)));
		DownLoadTab tab = downloadTab();
		ListView list = downloading(tab).findViewById(R.id.downloading_list);
		waitFor(() -> "8192".equals(DownLoadIng2Activity.downLoadList.get(0).get("pro")));
		assertEquals("下载中(1)", text(tab, R.id.secondBtn));
		ProgressBar bar = list.getAdapter().getView(0, null, list).findViewById(R.id.bar);
		// Part of the file has arrived, so the bar is strictly between empty and full.
		assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
		link.open();
		waitFor(() -> finished(name));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(name).toPath()));
		assertEquals(List.of(), shown(list));
		assertEquals("已下载(1)", text(tab, R.id.firstBtn));
		tab.findViewById(R.id.firstBtn).performClick();
		assertEquals(List.of(name), shown(tab.getLocalActivityManager().getCurrentActivity().findViewById(R.id.download_over_list)));
		tab.findViewById(R.id.head_break).performClick();
		// The back button leads to my music, and its local-music entry opens the library, which
		// must now list the file.
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.native_music_layout).performClick();
		AppHost.settle();
		Activity local = ((NativeMusicTab) main.getLocalActivityManager().getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
		assertTrue(shown(local.findViewById(R.id.native_music_list)).contains(name));
	}

	@Test
	public void queueRunsOneAtATimeInOrderAndLosesDeletedWaitingDownloads() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1), c = download(hot, 2);
		DownLoadTab tab = downloadTab();
		Activity ing = downloading(tab);
		ListView list = ing.findViewById(R.id.downloading_list);
		assertEquals(List.of(a, b, c), shown(list));
		waitFor(() -> cached(a).length() == 8192);
		// Only the first queued song has received bytes, so downloads run one at a time.
		assertFalse(cached(b).exists() || cached(c).exists());
		// Row 2 (c) is stopped while it waits. Releasing lets a finish and b start and hold.
		rowButton(list, 2, R.id.onDownload_btn_stop);
		link.release();
		waitFor(() -> finished(a) && cached(b).length() == 8192);
		assertFalse(cached(c).exists());
		ing.findViewById(R.id.download_alldown_lay).performClick();
		// After a finishes the rows are b and c, so row 1 is c. It is deleted before it ever
		// started, so its file never appears.
		rowButton(list, 1, R.id.onDownload_btn_del);
		confirm();
		assertEquals(List.of(b), shown(list));
		assertEquals("下载中(1)", text(tab, R.id.secondBtn));
		link.open();
		waitFor(() -> finished(b));
		AppHost.settle();
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(a).toPath()));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(b).toPath()));
		assertFalse(cached(c).exists());
		assertEquals(List.of(), rows(0));
	}

	@Test
	public void pauseThenResumeGivesTheWholeFile() throws Exception {
		link.hold(8192);
		String name = download(hotList(), 0);
		ListView list = downloading(downloadTab()).findViewById(R.id.downloading_list);
		File file = cached(name);
		long done = 0;
		for (int pause = 0; pause < 2; pause++) {
			// Each pass waits for another 8192 bytes past what the file held before. For example,
			// the first pass holds at 8192, and the second holds at 8192 more than the file had
			// after the first pause.
			long held = done + 8192;
			waitFor(() -> file.length() == held);
			rowButton(list, 0, R.id.onDownload_btn_stop);
			link.release();
			// Releasing lets the paused thread's held body go on. A stored progress past the held
			// amount shows the pause saved its progress.
			waitFor(() -> progressInDatabase(name) > held);
			done = file.length();
			// Resuming sends a new request. The proxy forwards its Range header, so the body
			// continues from the file's length and is held again 8192 bytes later.
			rowButton(list, 0, R.id.onDownload_btn_stop);
		}
		long held = done + 8192;
		waitFor(() -> file.length() == held);
		rowButton(list, 0, R.id.onDownload_btn_stop); // 暂停 and 继续 before the next read arrives
		rowButton(list, 0, R.id.onDownload_btn_stop);
		link.open();
		waitFor(() -> finished(name));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aQuickPauseAndResumeOfTheRunningDownloadStillRunsTheQueueOneAtATime() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1), c = download(hot, 2);
		DownLoadTab tab = downloadTab();
		ListView list = downloading(tab).findViewById(R.id.downloading_list);
		waitFor(() -> cached(a).length() == 8192);
		rowButton(list, 0, R.id.onDownload_btn_stop); // 暂停 and 继续 before the next read arrives
		rowButton(list, 0, R.id.onDownload_btn_stop);
		link.open();
		waitFor(() -> finished(a) && finished(b) && finished(c));
		AppHost.settle();
		for (String name : List.of(a, b, c))
			assertArrayEquals(name, CatalogueServer.wav(), Files.readAllBytes(cached(name).toPath()));
		assertEquals(List.of(), shown(list));
		assertEquals("已下载(3)", text(tab, R.id.firstBtn));
	}

	@Test
	public void theDownloadingListChangesOnlyWhenItIsToldThatADownloadEnded() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1);
		ListView list = downloading(downloadTab()).findViewById(R.id.downloading_list);
		waitFor(() -> cached(a).length() == 8192);
		link.open();
		for (int i = 0; i < 2000 && !(finished(a) && finished(b)); i++)
			Thread.sleep(10); // the main looper stays still: the list has not been told yet
		assertEquals(List.of(a, b), shown(list));
		AppHost.idle();
		assertEquals(List.of(), shown(list));
	}

	@Test
	public void finishedDownloadsPlayShuffleEditAndAddToAMenu() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1), c = download(hot, 2);
		link.open();
		waitFor(() -> finished(a) && finished(b) && finished(c));
		Activity over = downloadTab().getLocalActivityManager().getCurrentActivity();
		ListView list = over.findViewById(R.id.download_over_list);
		assertEquals(Set.of(a, b, c), Set.copyOf(shown(list)));
		int ia = shown(list).indexOf(a);
		// Clicking a finished row plays the local file: the player opens, PlayService is started,
		// and the song's URL is its path in the cache folder.
		list.performItemClick(list.getAdapter().getView(ia, null, list), ia, ia);
		assertEquals(MusicPlayerActivity.class, AppHost.follow().getClass());
		assertEquals(PlayService.class.getName(), startedService());
		assertEquals(cached(a).getPath(), MusicPlayer.musicInfos.get(MusicPlayer.position).getUrl());
		assertFalse(MusicPlayerActivity.isOnline);
		over.findViewById(R.id.download_rand_play).performClick();
		assertEquals(MusicPlayerActivity.class, AppHost.follow().getClass());
		assertEquals(PlayService.class.getName(), startedService());
		// Shuffle is expected to set play order 1 and load all three finished songs.
		assertEquals(1, MusicPlayer.PLAY_ORDER);
		assertEquals(Set.of(a, b, c), MusicPlayer.musicInfos.stream().map(m -> m.getTitle()).collect(Collectors.toSet()));
		over.findViewById(R.id.native_edit_lay).performClick();
		ListView ticks = AppHost.follow().findViewById(R.id.contacts_delete_list);
		ticks.performItemClick(ticks.getAdapter().getView(ia, null, ticks), ia, ia);
		ticks.getRootView().findViewById(R.id.deleteMusic).performClick();
		// The edit screen deleted a. Resuming the tabs redraws the finished list without it.
		returnToApp();
		assertFalse(cached(a).exists());
		assertEquals(Set.of(b, c), Set.copyOf(shown(list)));
		String first = shown(list).get(0);
		rowButton(list, 0, R.id.onDownload_btn_add);
		AppHost.follow().findViewById(R.id.myLikeMusic).performClick();
		// The add button opens the menu picker, and myLikeMusic puts the first shown song into
		// 我喜欢的歌曲.
		assertEquals(List.of(first), new DatabaseUtil(main).queryMusicMenuList("我喜欢的歌曲").stream().map(m -> m.get("musicName")).toList());
		rowButton(list, 0, R.id.onDownload_btn_del);
		confirm();
		String left = shown(list).get(0);
		assertEquals(List.of(left), names(rows(1)));
		assertEquals(1, shown(list).size());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHost.follow();
		assertEquals(left, MusicPlayer.musicInfos.get(MusicPlayer.position).getTitle());
	}

	@Test
	public void downloadTabCountsBothListsAndItsBackButtonReturnsToMyMusic() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1);
		waitFor(() -> cached(a).length() == 8192);
		link.release();
		waitFor(() -> finished(a) && cached(b).length() == 8192);
		DownLoadTab tab = downloadTab();
		assertEquals("已下载(1)", text(tab, R.id.firstBtn));
		assertEquals("下载中(1)", text(tab, R.id.secondBtn));
		assertEquals(List.of(a), shown(tab.getLocalActivityManager().getCurrentActivity().findViewById(R.id.download_over_list)));
		assertEquals(List.of(b), shown(downloading(tab).findViewById(R.id.downloading_list)));
		tab.findViewById(R.id.head_break).performClick();
		AppHost.settle();
		assertEquals(NativeMusicManageActivity.class, main.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void reopeningBringsUnfinishedDownloadsBackStopped() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1);
		waitFor(() -> cached(a).length() == 8192);
		// Zeroed so the back presses are counted from the start. At most three presses are tried
		// before the assertion.
		MyTabHost.backcount = 0;
		for (int i = 0; i < 3 && !main.isFinishing(); i++) // back until the app closes
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		link.release();
		// With the app closed, the released body still arrives, and the stored progress passes
		// 8192.
		waitFor(() -> progressInDatabase(a) > 8192);
		long kept = cached(a).length();
		main = (MyTabHost) AppHost.startApp(); // from the launcher, in the same process
		AppHost.settle();
		Activity ing = downloading(downloadTab());
		assertEquals(List.of(a, b), shown(ing.findViewById(R.id.downloading_list)));
		// After the new start both unfinished downloads are listed but not running, and the settle
		// that follows must add no bytes to either file.
		assertFalse(GlobalValue.g_DownloadManager.getStartState(0) || GlobalValue.g_DownloadManager.getStartState(1));
		AppHost.settle();
		assertEquals(kept, cached(a).length());
		assertFalse(cached(b).exists());
		link.open();
		// The all-downloads control starts both again. a resumes from the length it kept.
		ing.findViewById(R.id.download_alldown_lay).performClick();
		waitFor(() -> finished(a) && finished(b));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(a).toPath()));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(b).toPath()));
	}

	@Test
	public void aSongAlreadyDownloadedGivesItsToastInsteadOfASecondDownload() throws Exception {
		OnlineHotActivity hot = hotList();
		ListView list = hot.findViewById(R.id.online_hot_listView);
		// List positions are one past the song's index, as download() uses them, so position 1 is
		// the same song download(hot, 0) taps.
		String a = ((Map<?, ?>) list.getAdapter().getItem(1)).get("name").toString();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		View playerDownload = AppHost.follow().findViewById(R.id.download_btn);
		playerDownload.performClick();
		assertEquals("已加入下载!", ShadowToast.getTextOfLatestToast());
		waitFor(() -> finished(a));
		playerDownload.performClick();
		// The player's download refuses a song already downloaded. The list's download gives a
		// different toast for the same song.
		assertEquals("已存在该下载!", ShadowToast.getTextOfLatestToast());
		download(hot, 0);
		assertEquals("已存在该歌曲！", ShadowToast.getTextOfLatestToast());
		AppHost.settle();
		assertEquals(List.of(a), names(rows(1)));
		assertEquals(List.of(), rows(0));
	}

	@Test
	public void deletingTheRunningDownloadRemovesItsRowAndFileAndStartsTheNext() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1), c = download(hot, 2);
		DownLoadTab tab = downloadTab();
		ListView list = downloading(tab).findViewById(R.id.downloading_list);
		waitFor(() -> cached(a).length() == 8192);
		// b is stopped while it waits, so deleting the running a must hand the queue to c.
		rowButton(list, 1, R.id.onDownload_btn_stop);
		rowButton(list, 0, R.id.onDownload_btn_del);
		confirm();
		assertFalse(cached(a).exists());
		assertEquals(List.of(b, c), shown(list));
		assertEquals(List.of(b, c), names(rows(0)));
		// The held body of the deleted download is let through. Its file must stay gone and b's
		// stored progress stays 0.
		link.release(); // the deleted download's body goes on: it reports nothing more
		waitFor(() -> finished(c));
		AppHost.settle();
		assertEquals(0, progressInDatabase(b));
		link.open();
		// With the link open, resuming row 0 (b) downloads it whole.
		rowButton(list, 0, R.id.onDownload_btn_stop);
		waitFor(() -> finished(b));
		AppHost.settle();
		assertFalse(cached(a).exists());
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(b).toPath()));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(c).toPath()));
		assertEquals(Set.of(b, c), Set.copyOf(names(rows(1))));
	}

	@Test
	public void deletingARowAboveTheRunningDownloadKeepsEachRowsProgressAndFile() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1), c = download(hot, 2), d = download(hot, 3);
		ListView list = downloading(downloadTab()).findViewById(R.id.downloading_list);
		waitFor(() -> cached(a).length() == 8192);
		// b is stopped, so after a finishes, c runs. Deleting row 0 then removes b, the row above
		// the running c.
		rowButton(list, 1, R.id.onDownload_btn_stop);
		link.release();
		waitFor(() -> finished(a) && cached(c).length() == 8192);
		rowButton(list, 0, R.id.onDownload_btn_del);
		confirm();
		assertEquals(List.of(c, d), shown(list));
		link.open();
		waitFor(() -> finished(c) && finished(d));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(c).toPath()));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(d).toPath()));
		assertFalse(cached(b).exists());
	}

	@Test
	public void aResumedDownloadWaitsForTheRunningOneThenGoesBeforeLaterOnes() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1), c = download(hot, 2);
		ListView list = downloading(downloadTab()).findViewById(R.id.downloading_list);
		waitFor(() -> cached(a).length() == 8192);
		// a is paused. Releasing saves its progress and lets b start and hold.
		rowButton(list, 0, R.id.onDownload_btn_stop);
		link.release();
		waitFor(() -> progressInDatabase(a) > 8192 && cached(b).length() == 8192);
		long paused = cached(a).length();
		// Resuming a does not start it while b runs: its file keeps the paused length.
		rowButton(list, 0, R.id.onDownload_btn_stop);
		AppHost.settle();
		assertEquals(paused, cached(a).length());
		link.release();
		// When b finishes, a goes next, before c. Its file grows to paused + 8192 while c still
		// has no file.
		waitFor(() -> finished(b) && cached(a).length() == paused + 8192);
		assertFalse(cached(c).exists());
		link.open();
		waitFor(() -> finished(a) && finished(c));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(a).toPath()));
	}

	@Test
	public void songsTappedAsTheOneBeforeEndsAreEachListedFinishedAndAddedToTheLibrary() throws Exception {
		OnlineHotActivity hot = hotList();
		for (int page = 1; page <= 2; page++) { // pulling the list up loads the next page
			// Two more pages are loaded so rows 1 to 21 all exist.
			hot.onLoadMore();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			AppHost.settle();
		}
		link.hold(8192);
		ListView songs = hot.findViewById(R.id.online_hot_listView);
		List<String> tapped = new ArrayList<>();
		for (int i = 1; i <= 21; i++) { // the running song ends while the next is being queued
			View row = songs.getAdapter().getView(i, null, songs);
			row.findViewById(R.id.moreImg).performClick();
			// Each release lets the running song's held body end just as the next song is queued,
			// which is the moment under test.
			link.release();
			row.findViewById(R.id.onHotList_btn_download).performClick();
			String name = ((Map<?, ?>) songs.getAdapter().getItem(i)).get("name").toString();
			tapped.add(name);
			waitFor(() -> cached(name).length() == 8192);
		}
		link.open();
		// All 21 songs must reach the finished rows. Each is checked for being listed, counted and
		// in the library.
		waitFor(() -> rows(1).size() == 21);
		DownLoadTab tab = downloadTab();
		assertEquals("已下载(21)", text(tab, R.id.firstBtn));
		assertEquals("下载中(0)", text(tab, R.id.secondBtn));
		assertEquals(Set.copyOf(tapped), Set.copyOf(shown(tab.getLocalActivityManager().getCurrentActivity().findViewById(R.id.download_over_list))));
		assertEquals(tapped.stream().sorted().toList(), new DatabaseUtil(main).queryAllMusic().stream().map(m -> m.get("musicName").toString()).filter(tapped::contains).sorted().toList());
	}

	@Test
	public void playDownloadOfASongDeletedFromDownloadsWritesTheFileAfresh() throws Exception {
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0);
		waitFor(() -> finished(a));
		ListView over = downloadTab().getLocalActivityManager().getCurrentActivity().findViewById(R.id.download_over_list);
		rowButton(over, 0, R.id.onDownload_btn_del);
		confirm();
		assertEquals(List.of(), rows(1));
		assertTrue(cached(a).exists());
		// What PlayService does once an online song is ready to play (边听边下); Robolectric's clock
		// runs through a whole played list before a real download thread could finish.
		ListView songs = hot.findViewById(R.id.online_hot_listView);
		// Song 0, the one deleted from the finished list, sits at position 1. The played download
		// must write its file afresh and record it finished.
		GlobalValue.g_PlayDownload.download((HashMap<String, Object>) songs.getAdapter().getItem(1));
		waitFor(() -> finished(a));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(a).toPath()));
	}

	@Test
	public void aDownloadWhoseRequestFailsStopsAndTheQueueGoesOn() throws Exception {
		OnlineHotActivity hot = hotList();
		String server = System.getProperty("http.proxyPort");
		// The port was bound and then closed, so connections to it are refused while the property
		// points there.
		try (ServerSocket gone = new ServerSocket(0)) { // no network: the connection is refused
			System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
		}
		String a = download(hot, 0), b = download(hot, 1);
		// Each request fails. Both downloads must end stopped rather than one blocking the other.
		waitFor(() -> !GlobalValue.g_DownloadManager.getStartState(0) && !GlobalValue.g_DownloadManager.getStartState(1));
		AppHost.settle();
		System.setProperty("http.proxyPort", server);
		downloading(downloadTab()).findViewById(R.id.download_alldown_lay).performClick();
		waitFor(() -> finished(a) && finished(b));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(a).toPath()));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(b).toPath()));
	}

	@Test
	public void aQueuedSongFinishedByPlaybackLeavesTheOthersDownloadedOnce() throws Exception {
		link.hold(8192);
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1), c = download(hot, 2);
		Activity ing = downloading(downloadTab());
		ListView list = ing.findViewById(R.id.downloading_list);
		waitFor(() -> cached(a).length() == 8192);
		for (int row : new int[] { 1, 2, 0 })
			rowButton(list, row, R.id.onDownload_btn_stop);
		link.open();
		waitFor(() -> progressInDatabase(a) > 8192);
		ListView songs = hot.findViewById(R.id.online_hot_listView);
		// The played download of a (position 1) finishes a. Starting all afterwards must download
		// b and c only once each.
		GlobalValue.g_PlayDownload.download((HashMap<String, Object>) songs.getAdapter().getItem(1));
		waitFor(() -> names(rows(1)).contains(a));
		ing.findViewById(R.id.download_alldown_lay).performClick();
		waitFor(() -> finished(b) && finished(c));
		AppHost.settle(); // a second start of the same song would write over its file now
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(b).toPath()));
		assertArrayEquals(CatalogueServer.wav(), Files.readAllBytes(cached(c).toPath()));
	}

	@Test
	public void deletingThePlayingFinishedSongTakesItOutOfThePlayersList() throws Exception {
		OnlineHotActivity hot = hotList();
		String a = download(hot, 0), b = download(hot, 1), c = download(hot, 2);
		link.open();
		waitFor(() -> finished(a) && finished(b) && finished(c));
		ListView list = downloadTab().getLocalActivityManager().getCurrentActivity().findViewById(R.id.download_over_list);
		assertFalse(list.getAdapter().isEnabled(3)); // the line under the songs is no song
		List<String> before = shown(list);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		AppHost.follow();
		rowButton(list, 0, R.id.onDownload_btn_del);
		confirm();
		// Deleting row 0 first moves the playing song from row 2 to row 1. The player's list is
		// expected to end as the first two titles shown before the deletions.
		rowButton(list, 1, R.id.onDownload_btn_del); // the song playing, now a row higher
		confirm();
		assertEquals(before.subList(0, 2), MusicPlayer.musicInfos.stream().map(m -> m.getTitle()).toList());
	}

	@Test
	public void downloadRecordsAreQueriedByPath() {
		DatabaseUtil db = new DatabaseUtil(main);
		db.insert("a.mp3", 1, 10);
		db.insert("a.mp3", 2, 20);
		db.insert("b.mp3", 1, 5);
		// Two rows hold a.mp3, yet it is listed once, so query returns each matching path only
		// once.
		assertEquals(List.of("a.mp3"), db.query("a.mp3"));
	}

	// ------------------------------------------------------------------ steps through the app

	/** 在线音乐 -> the second tab of the online screen (the hot list), loaded. */
	private OnlineHotActivity hotList() {
		main.findViewById(R.id.onLineMusicBtn).performClick();
		AppHost.settle();
		OnlineTab online = (OnlineTab) main.getLocalActivityManager().getCurrentActivity();
		online.findViewById(R.id.secondBtn).performClick();
		AppHost.settle();
		return (OnlineHotActivity) online.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the download button in the more panel of row i of the hot list; returns the song's name. */
	private String download(OnlineHotActivity hot, int i) {
		ListView list = hot.findViewById(R.id.online_hot_listView);
		// The hot list's position 0 is no song, so song i sits at position i + 1.
		rowButton(list, i + 1, R.id.onHotList_btn_download);
		return ((Map<?, ?>) list.getAdapter().getItem(i + 1)).get("name").toString();
	}

	/** 我的音乐 -> 下载. */
	private DownLoadTab downloadTab() {
		main.findViewById(R.id.myMusicBtn).performClick();
		AppHost.settle();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.downLoadLayout).performClick();
		AppHost.settle();
		return (DownLoadTab) main.getLocalActivityManager().getCurrentActivity();
	}

	private Activity downloading(DownLoadTab tab) {
		// The second tab of the download screen holds the downloads still running or waiting.
		tab.findViewById(R.id.secondBtn).performClick();
		AppHost.settle();
		return tab.getLocalActivityManager().getCurrentActivity();
	}

	/** What a list shows: the name of each row, as the row draws it. */
	private static List<String> shown(ListView list) {
		List<String> names = new ArrayList<>();
		// Footer rows, such as the line under the songs, are left out.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.musicName)).getText().toString());
		return names;
	}


	/** Taps 删除 in the dialog the app last showed. */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the dialog's button posted, so the list and database have changed
		// when this returns.
		AppHost.idle();
	}

	/** The service the app last asked the system to start. */
	private static String startedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName();
	}

	/** The screen the app started on top finished: the tabs come back to the front. */
	private void returnToApp() {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		AppHost.settle();
	}

	/** Opens the more panel of row i (as the list draws it) and taps one of its buttons. */
	private static void rowButton(ListView list, int i, int button) {
		View row = list.getAdapter().getView(i, null, list);
		row.findViewById(R.id.moreImg).performClick();
		row.findViewById(button).performClick();
		// Idles rather than waiting for the download threads. What they do is checked later with
		// waitFor.
		AppHost.idle();
	}

	// ------------------------------------------------------------------ what the device holds

	private static File cached(String name) {
		return new File(Environment.getExternalStorageDirectory(), GlobalValue.CacheFile + "/" + name);
	}

	private List<HashMap<String, Object>> rows(int over) {
		// The -1 is passed as it stands. over picks unfinished rows (0) or finished ones (1).
		return new DatabaseUtil(main).getDownload(-1, over);
	}

	private static List<Object> names(List<HashMap<String, Object>> rows) {
		return rows.stream().map(r -> r.get("name")).toList();
	}

	/** Recorded as finished (over = 1) and gone from the queue. */
	private boolean finished(String name) {
		try {
			// The download threads change the queue's data list while the stream reads it. A
			// RuntimeException from that counts as not finished, and waitFor polls again.
			return names(rows(1)).contains(name)
					&& GlobalValue.g_DownloadManager.getDataList().stream().noneMatch(r -> name.equals(r.get("name")));
		} catch (RuntimeException queueChanging) {
			return false;
		}
	}

	private long progressInDatabase(String name) {
		// Sums the stored progress of the song's unfinished rows. It is 0 when there are none.
		return rows(0).stream().filter(r -> r.get("name").equals(name)).mapToLong(r -> Long.parseLong(r.get("pro").toString())).sum();
	}

	/**
	 * Waits for the download threads, then runs what they posted. The main looper stays still
	 * meanwhile: the app changes the 下载中 list on those threads and tells the list afterwards.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 2000 polls of 10 ms. The looper is left alone until the condition holds.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue("condition not reached in 20 s", condition.getAsBoolean());
		AppHost.idle();
	}

	/**
	 * A slow network between the app and the replacement server (through the device's proxy
	 * setting): while held, each music body stops after a number of bytes until released.
	 */
	static class SlowLink {
		private final HttpServer http;
		private final int server;
		/**
		 * -1 means no hold. The field is volatile because the server's handler threads read it.
		 */
		private volatile int hold = -1;
		/**
		 * A fresh latch each release, so bodies held later wait for the next release.
		 */
		private volatile CountDownLatch gate = new CountDownLatch(1);

		SlowLink(int server) throws IOException {
			this.server = server;
			// Port 0 lets the system pick a free port on the loopback address.
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "slow-link");
				// Daemon threads, so a handler still waiting on a latch cannot keep the JVM
				// running.
				t.setDaemon(true);
				return t;
			}));
			http.createContext("/", this::pass);
			http.start();
			System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		}

		/** Later music bodies stop after this many bytes. */
		void hold(int bytes) {
			hold = bytes;
		}

		/** The bodies stopped now go on; later ones stop again while a hold is set. */
		void release() {
			// The new latch is in place before the old one opens. A handler that reads the gate
			// afterwards waits for the next release.
			CountDownLatch old = gate;
			gate = new CountDownLatch(1);
			old.countDown();
		}

		void open() {
			hold = -1;
			release();
		}

		void stop() {
			open();
			http.stop(0);
			System.setProperty("http.proxyPort", String.valueOf(server));
		}

		private void pass(HttpExchange ex) throws IOException {
			try {
				// A proxied request carries the full URL, which is forwarded to the server with
				// the server itself as the HTTP proxy.
				HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL()
						.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server)));
				c.setRequestMethod(ex.getRequestMethod());
				// Range is passed on so a resumed download gets only the rest of the file.
				for (String h : List.of("Range", "Content-Type"))
					if (ex.getRequestHeaders().containsKey(h))
						c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
				byte[] request = ex.getRequestBody().readAllBytes();
				if (request.length > 0) {
					c.setDoOutput(true);
					c.getOutputStream().write(request);
				}
				InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
				// The whole answer is read before anything is sent, so the hold only delays
				// delivery to the app.
				byte[] data = in == null ? new byte[0] : in.readAllBytes();
				for (String h : List.of("Content-Type", "Content-Range"))
					if (c.getHeaderField(h) != null)
						ex.getResponseHeaders().set(h, c.getHeaderField(h));
				// The hold and the gate are read once, so a release during this exchange cannot
				// mix two settings.
				int at = hold;
				CountDownLatch g = gate;
				// Only music paths are held. With a hold of 8192 and a larger body, 8192 bytes go
				// first. With -1, or any other path, the whole body goes at once.
				int first = at >= 0 && ex.getRequestURI().getPath().contains("/music/") ? Math.min(at, data.length) : data.length;
				// The full length is declared up front, so the app keeps reading past the held
				// part. -1 tells HttpServer there is no body.
				ex.sendResponseHeaders(c.getResponseCode(), data.length == 0 ? -1 : data.length);
				OutputStream out = ex.getResponseBody();
				out.write(data, 0, first);
				out.flush();
				if (first < data.length) {
					// The rest of the body is sent after a release, or after 20 seconds if none
					// comes.
					g.await(20, TimeUnit.SECONDS);
					out.write(data, first, data.length - first);
				}
				out.close();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				ex.close();
			}
		}
	}
}
