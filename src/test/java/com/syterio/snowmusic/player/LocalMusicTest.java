/*
 * Drives the app from its launch screen under Robolectric to check its local-music features: the
 * song scan, the song, singer and album lists, shuffle, deleting songs, batch editing, song menus,
 * the wifi switch and the double-back exit. Each test seeds rows through DatabaseUtil, calls
 * start(), taps views, and then reads back the shown rows, the database, the media scan, toasts
 * and the static MusicPlayer fields. Static fields of the app classes keep their values from one
 * test to the next, so clearState resets them first. Helpers find rows by their visible text
 * rather than by position. They also replay the pause, resume and result steps that the embedded
 * tab activities need.
 */
package com.syterio.snowmusic.player;

import static com.syterio.snowmusic.host.AppHost.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.host.AppHost;
import com.syterio.snowmusic.host.AppTest;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.MediaUtil;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Issue 5: the media scan, the local lists, song menus, deleting and batch editing, from the app's start. */
public class LocalMusicTest extends AppTest {
	/**
	 * The tab host set by start(). tab() and the back and result helpers use it, so it is null
	 * until start() runs.
	 */
	private MyTabHost main;
	private final Application app = RuntimeEnvironment.getApplication();
	/** The screens whose resume the Application was told of. */
	private final Set<String> resumed = new HashSet<String>();

	/**
	 * Resets every static flag and list the tests touch to a known start, then starts recording
	 * resumes.
	 */
	@Before
	public void clearState() {
		MusicPlayer.musicInfos = null;
		MusicPlayer.position = 0;
		MusicPlayer.isPlaying = false;
		MusicPlayerActivity.isOnline = false;
		MusicMenuContentActivity.formActivity = "";
		ServerAccess.activityName = "";
		ServerAccess.AddOneMusicToMenu = false;
		NativeMusicManageActivity.menu_name = "";
		GlobalValue.bNewGroup = false;
		GlobalValue.g_DownloadManager = null;
		PlayService.mediaPlayer = null;
		MyTabHost.backcount = 0;
		// Only resumes are recorded. The other callbacks are required by the interface and do
		// nothing. The set only grows during a test, so checks on it test membership only.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) {
				resumed.add(a.getClass().getSimpleName());
			}
			public void onActivityCreated(Activity a, Bundle state) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	// ---- the jobs

	@Test
	public void splashReadsMediaStoreAndDownloadsAndMyMusicCountsThem() {
		// 雪域 is none of the three fixture titles, so song() places it in the cache folder. The
		// expected four names are 清晨, 远方 and 夜色 from the music files plus this finished download.
		db().insertDownloadOver(7, "雪域", "扎西", "高原", "", song("雪域").getPath(), "http://x/7");
		start();
		assertEquals(set("清晨", "远方", "夜色", "雪域"), column(db().queryAllMusic(), "musicName"));
		// The url column holds the file path for scanned songs. The check looks for 清晨's path.
		assertTrue(column(db().queryAllMusic(), "url").contains(song("清晨").getPath()));
		// The count text counts the same four songs as the database.
		assertEquals("共4首歌曲", text(tab(), R.id.countTxt));
		assertEquals(View.VISIBLE, tab().findViewById(R.id.native_music_new).getVisibility()); // the server has 1.3
	}

	@Test
	public void localMusicListsSongsSingersAlbumsAndReturns() {
		start();
		// The local tab opens on its song list. secondBtn switches to singers, thirdBtn switches
		// to albums and breakBtn leaves the tab.
		NativeMusicTab local = openLocal();
		assertEquals(set("清晨", "远方", "夜色"), rows(current(local), R.id.native_music_list, R.id.musicName));
		footerTakesNoTap(current(local), R.id.native_music_list);
		local.findViewById(R.id.secondBtn).performClick();
		assertTrue(current(local) instanceof NativePlayerActivity);
		// From song(): 林小雨 sings 清晨 and 远方 on album 晨光, and 陈北 sings 夜色 on album 夜色. That gives
		// two singers and two albums.
		assertEquals(set("林小雨", "陈北"), rows(current(local), R.id.native_player_list, R.id.playerName));
		footerTakesNoTap(current(local), R.id.native_player_list);
		clickRow(current(local), R.id.native_player_list, R.id.playerName, "林小雨");
		Activity byPlayer = AppHost.follow();
		assertEquals("林小雨", text(byPlayer, R.id.head_text));
		assertEquals(set("清晨", "远方"), rows(byPlayer, R.id.native_music_list, R.id.musicName));
		footerTakesNoTap(byPlayer, R.id.native_music_list);
		local.findViewById(R.id.thirdBtn).performClick();
		assertEquals(set("晨光", "夜色"), rows(current(local), R.id.native_special_list, R.id.spceialName));
		footerTakesNoTap(current(local), R.id.native_special_list);
		clickRow(current(local), R.id.native_special_list, R.id.spceialName, "夜色");
		Activity byAlbum = AppHost.follow();
		assertEquals(set("夜色"), rows(byAlbum, R.id.native_music_list, R.id.musicName));
		footerTakesNoTap(byAlbum, R.id.native_music_list);
		assertTrue(resumed.containsAll(set("NativeMusicActivity", "MusicByPlayerActivity"))); // each calls super.onResume
		local.findViewById(R.id.breakBtn).performClick();
		assertTrue(tab() instanceof NativeMusicManageActivity);
	}

	@Test
	public void shuffleInEachListPlaysASongOfThatListLocally() {
		start();
		NativeMusicTab local = openLocal();
		shuffle(current(local), set("清晨", "远方", "夜色"));
		local.findViewById(R.id.secondBtn).performClick();
		clickRow(current(local), R.id.native_player_list, R.id.playerName, "林小雨");
		shuffle(AppHost.follow(), set("清晨", "远方"));
		local.findViewById(R.id.thirdBtn).performClick();
		clickRow(current(local), R.id.native_special_list, R.id.spceialName, "夜色");
		shuffle(AppHost.follow(), set("夜色"));
	}

	@Test
	public void deleteOneSongRemovesFileStoreAndRows() {
		// The menu row is inserted before start and the download row after it. The test then
		// checks that one delete clears the file, the scan, the menu rows and the download rows.
		db().insertMenu("旅途", "清晨", "林小雨", 0, 0, song("清晨").getPath(), "晨光");
		start();
		db().insertDownload(9, "清晨", "林小雨", "晨光", "", song("清晨").getPath(), "http://x/9");
		Activity songs = current(openLocal());
		// The delete button asks first, so confirm() presses the dialog's positive button.
		rowButton(songs, R.id.native_music_list, "清晨", R.id.native_music_btn_del);
		confirm();
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		assertFalse(song("清晨").exists());
		assertGone("清晨");
		assertTrue(db().queryMusicMenuList("旅途").isEmpty());
		// With the download row gone, this query returns nothing.
		assertTrue(db().getDownload(-1, 0).isEmpty());
		assertEquals(set("远方", "夜色"), rows(songs, R.id.native_music_list, R.id.musicName));
	}

	@Test
	public void batchEditAddsTickedSongsToAMenuAndDeletesThem() {
		// A menu row with empty song fields stands for an empty menu. The count query below skips
		// it with musicName != ''.
		db().insertMenu("旅途", "", "", 0, 0, "", "");
		start();
		NativeMusicTab local = openLocal();
		current(local).findViewById(R.id.native_edit_lay).performClick();
		Activity edit = AppHost.follow();
		footerTakesNoTap(edit, R.id.contacts_delete_list);
		// 清晨 is ticked by hand and select-all then ticks all three. Three rows, not four, show the
		// hand-ticked song was not added twice.
		clickRow(edit, R.id.contacts_delete_list, R.id.musicname, "清晨");
		edit.findViewById(R.id.select_all_btn).performClick();
		edit.findViewById(R.id.addToMenu).performClick();
		assertTrue(edit.isFinishing());
		clickRow(AppHost.follow(), R.id.songMenuList, R.id.songMenuName, "旅途");
		assertEquals(set("清晨", "远方", "夜色"), column(db().queryMusicMenuList("旅途"), "musicName"));
		// The database file is opened directly with flags 0, which is read-write, to count raw
		// rows that the query helpers would merge.
		assertEquals(3, DatabaseUtils.queryNumEntries(SQLiteDatabase.openDatabase(app.getDatabasePath("downloadFile.db").getPath(), null, 0),
				"SongMenu", "name = ? and musicName != ''", new String[] { "旅途" })); // each song stored once

		// The second half deletes from an album's batch edit. The file, the scan entry and the
		// menu row must all go.
		local.findViewById(R.id.thirdBtn).performClick();
		clickRow(current(local), R.id.native_special_list, R.id.spceialName, "晨光");
		Activity album = AppHost.follow();
		album.findViewById(R.id.native_edit_lay).performClick();
		edit = AppHost.follow();
		clickRow(edit, R.id.contacts_delete_list, R.id.musicname, "远方");
		edit.findViewById(R.id.deleteMusic).performClick();
		assertTrue(edit.isFinishing());
		assertFalse(song("远方").exists());
		assertGone("远方");
		assertEquals(set("清晨", "夜色"), column(db().queryMusicMenuList("旅途"), "musicName"));
		// The edit screen finished over the album screen, so the album must be paused and resumed
		// before its list shows the change.
		comeBack(album);
		assertEquals(set("清晨"), rows(album, R.id.native_music_list, R.id.musicName));
	}

	@Test
	public void songMenusAreCreatedRenamedAndRemovedOnMyMusic() {
		start();
		Activity manage = tab();
		ListView menus = manage.findViewById(R.id.songMenuList);
		// The footer row is not a list item, so its own view is clicked to open the new-menu
		// dialog.
		footer(menus).performClick();
		Activity create = AppHost.follow();
		type(create, "旅途");
		assertTrue(create.isFinishing());
		// The create dialog sits over the main screen, so the main screen is the one brought back.
		comeBack(main);
		assertEquals(set("旅途"), rows(manage, R.id.songMenuList, R.id.songMenuName));

		// manageBtn toggles each menu row's manage panel. This tap shows the panels.
		manage.findViewById(R.id.manageBtn).performClick();
		assertEquals(View.VISIBLE, rowView(menus, R.id.songMenuName, "旅途").findViewById(R.id.manageLay).getVisibility());
		rowView(menus, R.id.songMenuName, "旅途").findViewById(R.id.editBtn).performClick();
		Activity rename = AppHost.follow();
		assertEquals("旅途", ((EditText) rename.findViewById(R.id.new_menu_txt)).getText().toString());
		type(rename, "远行");
		// The rename screen answers with request code 1. The result has to reach the manage tab
		// before the list shows the new name.
		returnFrom(rename, manage, 1);
		assertEquals(set("远行"), rows(manage, R.id.songMenuList, R.id.songMenuName));
		// The panels stayed open after the rename, so this tap hides them. The next tap shows them
		// again for removal.
		manage.findViewById(R.id.manageBtn).performClick();
		AppHost.idle();
		assertEquals(View.GONE, rowView(menus, R.id.songMenuName, "远行").findViewById(R.id.manageLay).getVisibility());

		manage.findViewById(R.id.manageBtn).performClick();
		AppHost.idle();
		rowView(menus, R.id.songMenuName, "远行").findViewById(R.id.removeBtn).performClick();
		Activity remove = AppHost.follow();
		remove.findViewById(R.id.remove_menu_yes).performClick();
		// Removal answers with request code 2 and leaves no menus in the list or the database.
		returnFrom(remove, manage, 2);
		assertEquals(set(), rows(manage, R.id.songMenuList, R.id.songMenuName));
		assertTrue(db().queryMusicMenu().isEmpty());
	}

	@Test
	public void songMenuShowsAddsPlaysAndEditsItsSongs() {
		db().insertMenu("旅途", "", "", 0, 0, "", "");
		db().insertMenu("备用", "", "", 0, 0, "", "");
		// The liked menu holds 远方 from the start. The menu opened first, 旅途, starts empty.
		db().insertMenu("我喜欢的歌曲", "远方", "林小雨", 0, 0, song("远方").getPath(), "晨光");
		start();
		clickRow(tab(), R.id.songMenuList, R.id.songMenuName, "旅途");
		Activity menu = tab();
		assertEquals("旅途", text(menu, R.id.head_text));
		menu.findViewById(R.id.music_menu_add).performClick();
		Activity add = AppHost.follow();
		footerTakesNoTap(add, R.id.contacts_delete_list);
		clickRow(add, R.id.contacts_delete_list, R.id.musicname, "清晨");
		clickRow(add, R.id.contacts_delete_list, R.id.musicname, "夜色");
		add.findViewById(R.id.add_menu_btn).performClick();
		assertTrue(add.isFinishing());
		// The add screen finished over the main screen, so the main screen is paused and resumed
		// before the menu list refreshes.
		comeBack(main);
		assertEquals(set("清晨", "夜色"), rows(menu, R.id.music_menu_list, R.id.musicName));

		menu.findViewById(R.id.music_menu_play).performClick();
		assertPlays(set("清晨", "夜色"));
		// Tapping a row moves the player's position to that song within the list the play button
		// set.
		clickRow(menu, R.id.music_menu_list, R.id.musicName, "夜色");
		assertEquals("夜色", MusicPlayer.musicInfos.get(MusicPlayer.position).getTitle());

		// A row's add button opens the menu chooser. Picking 备用 copies 清晨 there.
		rowButton(menu, R.id.music_menu_list, "清晨", R.id.native_music_btn_add);
		clickRow(AppHost.follow(), R.id.songMenuList, R.id.songMenuName, "备用");
		assertEquals(set("清晨"), column(db().queryMusicMenuList("备用"), "musicName"));
		// Deleting from a menu removes only the menu row, after a confirm.
		rowButton(menu, R.id.music_menu_list, "夜色", R.id.native_music_btn_del);
		confirm();
		assertEquals(set("清晨"), column(db().queryMusicMenuList("旅途"), "musicName"));
		assertEquals(set("清晨"), rows(menu, R.id.music_menu_list, R.id.musicName));

		// breakBtn returns to the menus screen, where myLikeMusic opens the liked menu by its
		// name.
		menu.findViewById(R.id.breakBtn).performClick();
		tab().findViewById(R.id.myLikeMusic).performClick();
		AppHost.idle();
		assertEquals("我喜欢的歌曲", text(tab(), R.id.head_text));
		assertEquals(set("远方"), rows(tab(), R.id.music_menu_list, R.id.musicName));
	}

	@Test
	public void rowAddsOneSongToAMenuOrANewMenuFromEditAddTo() {
		db().insertMenu("旅途", "", "", 0, 0, "", "");
		// The 备用 rows differ in album: 夜色 has one and 远方 has null.
		db().insertMenu("备用", "夜色", "陈北", 0, 0, song("夜色").getPath(), "夜色");
		db().insertMenu("备用", "远方", "林小雨", 0, 0, song("远方").getPath(), null);
		start();
		clickRow(tab(), R.id.songMenuList, R.id.songMenuName, "备用");
		rowButton(tab(), R.id.music_menu_list, "远方", R.id.native_music_btn_add); // a row without album, to 我喜欢的歌曲
		// The chooser's myLikeMusic button adds the song to 我喜欢的歌曲.
		AppHost.follow().findViewById(R.id.myLikeMusic).performClick();
		assertEquals(set("远方"), column(db().queryMusicMenuList("我喜欢的歌曲"), "musicName"));
		assertTrue(resumed.contains("EditAddTo"));
		rowButton(tab(), R.id.music_menu_list, "夜色", R.id.native_music_btn_add);
		// The second chooser is left with back and then destroyed by hand, as the system would do
		// after it finishes.
		Activity cancelled = AppHost.follow(); // left with back
		cancelled.onBackPressed();
		system(cancelled).callActivityOnDestroy(cancelled);
		tab().findViewById(R.id.breakBtn).performClick();
		Activity songs = current(openLocal());
		rowButton(songs, R.id.native_music_list, "清晨", R.id.native_music_btn_add);
		Activity addTo = AppHost.follow();
		// Picking a menu in the chooser adds the song and finishes the chooser.
		clickRow(addTo, R.id.songMenuList, R.id.songMenuName, "旅途");
		assertTrue(addTo.isFinishing());
		assertEquals(set("清晨"), column(db().queryMusicMenuList("旅途"), "musicName"));

		rowButton(songs, R.id.native_music_list, "远方", R.id.native_music_btn_add);
		addTo = AppHost.follow();
		// The chooser's footer opens the new-menu dialog. Naming 路上 there creates the menu with 远方
		// already in it.
		footer((ListView) addTo.findViewById(R.id.songMenuList)).performClick();
		type(AppHost.follow(), "路上");
		assertEquals(" 添加成功", ShadowToast.getTextOfLatestToast());
		assertEquals(set("远方"), column(db().queryMusicMenuList("路上"), "musicName"));
		comeBack(addTo);
		// 我喜欢的歌曲 now has a row but is not listed, so the chooser lists only the other menus.
		assertEquals(set("旅途", "备用", "路上"), rows(addTo, R.id.songMenuList, R.id.songMenuName));
		system(addTo).callActivityOnDestroy(addTo);
		// The batch path to a new menu: tick 夜色, tap addToMenu, then create 夜路 from that chooser's
		// footer.
		songs.findViewById(R.id.native_edit_lay).performClick();
		Activity edit = AppHost.follow();
		clickRow(edit, R.id.contacts_delete_list, R.id.musicname, "夜色");
		edit.findViewById(R.id.addToMenu).performClick();
		footer((ListView) AppHost.follow().findViewById(R.id.songMenuList)).performClick();
		type(AppHost.follow(), "夜路");
		assertEquals(set(), column(db().queryMusicMenuList("夜路"), "musicName")); // not the earlier row's 远方
	}

	@Test
	public void wifiButtonTurnsWifiOnlyOnAndOff() {
		start();
		View wifi = tab().findViewById(R.id.wifiBtn);
		// Each tap flips the set_wifi preference between yes and no and toasts the new mode.
		wifi.performClick();
		assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString("set_wifi", ""));
		assertEquals("开启仅wifi联网, 全面保护流量!", ShadowToast.getTextOfLatestToast());
		wifi.performClick();
		assertEquals("no", PreferenceManager.getDefaultSharedPreferences(app).getString("set_wifi", ""));
		assertEquals("已关闭仅wifi联网", ShadowToast.getTextOfLatestToast());
	}

	// ---- the rules they rest on

	@Test
	public void backOnceWarnsAndBackTwiceStopsPlaybackAndCloses() throws Exception {
		start();
		// A real MediaPlayer, shadowed by Robolectric, stands in for the service's player so its
		// state can be read after each back press.
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(song("夜色").getPath());
		player.prepare();
		player.start();
		PlayService.mediaPlayer = player;
		MusicPlayer.isPlaying = true;
		pressBack();
		// The first back only warns. The activity stays open and the player keeps playing.
		assertEquals("再按一次返回键关闭程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		pressBack();
		// The second back finishes the main screen, stops the player and clears the playing flag.
		assertTrue(main.isFinishing());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		assertFalse(MusicPlayer.isPlaying);
		// Destroying the main screen must unregister the receiver for the notification's play
		// button.
		system(main).callActivityOnDestroy(main);
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ServiceReceiver.NOTIFICATION_ITEM_BUTTON_PLAY)).isEmpty());
	}

	@Test
	public void newMenuRefusesEmptyAndTakenNames() {
		db().insertMenu("旅途", "", "", 0, 0, "", "");
		db().insertMenu("备用", "", "", 0, 0, "", "");
		start();
		footer((ListView) tab().findViewById(R.id.songMenuList)).performClick();
		Activity create = AppHost.follow();
		// An empty name and a taken name are each refused with a toast, and the dialog stays open.
		type(create, "");
		assertEquals(" 歌单名不能为空", ShadowToast.getTextOfLatestToast());
		type(create, "旅途");
		assertEquals(" 歌单名不能重复", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		create.findViewById(R.id.new_menu_no).performClick();
		tab().findViewById(R.id.manageBtn).performClick();
		AppHost.idle();
		// The rename dialog for 旅途 refuses the other menu's name 备用 in the same way. Both names
		// stay unchanged in the database.
		rowView((ListView) tab().findViewById(R.id.songMenuList), R.id.songMenuName, "旅途").findViewById(R.id.editBtn)
				.performClick();
		Activity rename = AppHost.follow();
		type(rename, "");
		assertEquals(" 歌单名不能为空", ShadowToast.getTextOfLatestToast());
		type(rename, "备用");
		assertEquals(" 歌单名不能重复", ShadowToast.getTextOfLatestToast());
		assertFalse(rename.isFinishing());
		assertEquals(set("旅途", "备用"), column(db().queryMusicMenu(), "name"));
		rename.findViewById(R.id.new_menu_no).performClick();
		footer((ListView) tab().findViewById(R.id.songMenuList)).performClick();
		create = AppHost.follow();
		// A reopened create dialog starts with an empty field, not the text refused before.
		assertEquals("", ((EditText) create.findViewById(R.id.new_menu_txt)).getText().toString());
		type(create, "路上");
		assertEquals(set("旅途", "备用", "路上"), column(db().queryMusicMenu(), "name"));
	}

	@Test
	public void deleteWhenTheFileIsGoneClearsRowsAndStopsThatSong() {
		db().insertMenu("旅途", "远方", "林小雨", 0, 0, song("远方").getPath(), "晨光");
		start();
		NativeMusicTab local = openLocal();
		Activity songs = current(local);
		// The file is removed before the delete, so the delete must still clear the rows and stop
		// the player.
		song("远方").delete();
		// The player is set up with 远方 playing at a list place that differs from its row, so the
		// check passes only if the playing song is matched as a song and not by row number.
		playing("远方", rowIndex(songs, R.id.native_music_list, "远方"));
		rowButton(songs, R.id.native_music_list, "远方", R.id.native_music_btn_del);
		confirm();
		assertFalse(MusicPlayer.isPlaying);
		assertGone("远方");
		assertFalse(titles(MusicPlayer.musicInfos).contains("远方"));
		assertTrue(db().queryMusicMenuList("旅途").isEmpty());
		assertEquals(set("清晨", "夜色"), rows(songs, R.id.native_music_list, R.id.musicName));

		local.findViewById(R.id.thirdBtn).performClick();
		clickRow(current(local), R.id.native_special_list, R.id.spceialName, "晨光");
		Activity album = AppHost.follow();
		song("清晨").delete();
		playing("清晨", rowIndex(album, R.id.native_music_list, "清晨"));
		rowButton(album, R.id.native_music_list, "清晨", R.id.native_music_btn_del);
		// Here the checks follow the delete tap directly, with no confirm pressed.
		assertFalse(MusicPlayer.isPlaying);
		assertGone("清晨");
		assertEquals(set(), rows(album, R.id.native_music_list, R.id.musicName));
	}

	@Test
	public void emptiedListsShuffleNothingAndSongsGoneBeforeAnyPlayDelete() {
		start();
		NativeMusicTab local = openLocal();
		Activity songs = current(local);
		local.findViewById(R.id.secondBtn).performClick();
		clickRow(current(local), R.id.native_player_list, R.id.playerName, "陈北");
		Activity byPlayer = AppHost.follow();
		local.findViewById(R.id.thirdBtn).performClick();
		clickRow(current(local), R.id.native_special_list, R.id.spceialName, "晨光");
		Activity byAlbum = AppHost.follow();
		// Three lists are open at once: all songs, 陈北's songs and 晨光's songs. firstBtn brings the
		// all-songs list back to the front.
		local.findViewById(R.id.firstBtn).performClick();
		// 陈北's only song, 夜色, is deleted through the singer list, which empties it before its play
		// button is tapped.
		rowButton(byPlayer, R.id.native_music_list, "夜色", R.id.native_music_btn_del);
		byPlayer.findViewById(R.id.music_menu_play).performClick();
		for (String title : new String[] { "清晨", "远方", "夜色" }) { // 夜色's file is already gone
			rowButton(songs, R.id.native_music_list, title, R.id.native_music_btn_del);
			confirm();
		}
		songs.findViewById(R.id.music_menu_play).performClick();
		for (String title : new String[] { "清晨", "远方" }) // both files gone, the player holds an empty list
			rowButton(byAlbum, R.id.native_music_list, title, R.id.native_music_btn_del);
		assertEquals(set(), rows(byAlbum, R.id.native_music_list, R.id.musicName));
		// getNextStartedActivity returns null when no started intent is waiting, so tapping play
		// on this emptied list opened no player.
		byAlbum.findViewById(R.id.music_menu_play).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(db().queryAllMusic().isEmpty());
	}

	@Test
	public void downloadingBatchDeleteRemovesTheTickedEntriesInAnyOrder() {
		// The ids are 20 to 22 and the names 曲0 to 曲2. song() puts each one in the cache folder.
		for (int i = 0; i < 3; i++)
			db().insertDownload(20 + i, "曲" + i, "歌手", "专辑", "", song("曲" + i).getPath(), "http://x/" + i);
		start();
		tab().findViewById(R.id.downLoadLayout).performClick();
		ActivityGroup downloads = (ActivityGroup) tab();
		// secondBtn switches the downloads group to its second list, which has the edit entry.
		downloads.findViewById(R.id.secondBtn).performClick();
		current(downloads).findViewById(R.id.native_edit_lay).performClick();
		Activity edit = AppHost.follow();
		// 曲2 is ticked before 曲0, so the delete must not depend on tick order. Only 曲1 may stay,
		// in both the download manager's list and the table.
		clickRow(edit, R.id.contacts_delete_list, R.id.musicname, "曲2");
		clickRow(edit, R.id.contacts_delete_list, R.id.musicname, "曲0");
		edit.findViewById(R.id.deletebtn).performClick();
		assertEquals(set("曲1"), column(GlobalValue.g_DownloadManager.getDataList(), "name"));
		assertEquals(set("曲1"), column(db().getDownload(-1, 0), "name"));
	}

	@Test
	public void myLikeRowsComeBackWithTheirMorePanelClosed() {
		// Built on its own, outside the tab host, so the adapter can be driven directly.
		Activity like = Robolectric.buildActivity(MyLikeMusicActivity.class).setup().get();
		ListView list = like.findViewById(R.id.music_menu_list);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.moreImg).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.music_more_lay).getVisibility());
		// Passing the used row back as convertView for position 5 mimics a scroll that reuses the
		// row. The panel opened for row 0 must not carry over.
		row = list.getAdapter().getView(5, row, list); // scrolled: the view shows another row
		assertEquals(View.GONE, row.findViewById(R.id.music_more_lay).getVisibility());
	}

	// ---- helpers

	/** The separator row below a list's songs is no item: a tap on it is not given to the list. */
	private static void footerTakesNoTap(Activity a, int listId) {
		// A ListView with footers wraps its adapter so the footers come after the items. The last
		// adapter position is therefore the footer, and it must be disabled.
		ListView list = a.findViewById(listId);
		assertEquals(1, list.getFooterViewsCount());
		assertFalse(list.getAdapter().isEnabled(list.getAdapter().getCount() - 1));
	}


	/**
	 * settle runs after startApp so the launch work is done before any test reads lists or the
	 * database.
	 */
	private MyTabHost start() {
		main = (MyTabHost) AppHost.startApp();
		AppHost.settle();
		return main;
	}

	/**
	 * Runs pending work first, so the returned tab is the one a just-made tap switched to.
	 */
	private Activity tab() {
		AppHost.idle();
		return current(main);
	}

	/**
	 * The group's LocalActivityManager holds the embedded activity now in front.
	 */
	private static Activity current(ActivityGroup group) {
		AppHost.idle();
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The tap replaces the current tab with the local-music group, which is read back after the
	 * tap.
	 */
	private NativeMusicTab openLocal() {
		tab().findViewById(R.id.native_music_layout).performClick();
		return (NativeMusicTab) tab();
	}

	/**
	 * A new helper for each call, on the application context.
	 */
	private DatabaseUtil db() {
		return new DatabaseUtil(app);
	}

	/**
	 * Maps the three fixture titles to Music/<album>/<singer> - <title>.wav under external
	 * storage. For example, 远方 gives Music/晨光/林小雨 - 远方.wav. Any other title falls to
	 * SnowMusic/Cache/<title>.
	 */
	private static File song(String title) {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		for (String[] s : new String[][] { { "晨光", "林小雨", "清晨" }, { "晨光", "林小雨", "远方" }, { "夜色", "陈北", "夜色" } })
			if (s[2].equals(title))
				return new File(music, s[0] + "/" + s[1] + " - " + s[2] + ".wav");
		return new File(Environment.getExternalStorageDirectory(), "SnowMusic/Cache/" + title);
	}

	private static Set<String> set(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}

	/**
	 * String.valueOf turns a null value into the text null. Being a set, the result drops order
	 * and duplicates.
	 */
	private static Set<String> column(List<HashMap<String, Object>> rows, String key) {
		Set<String> out = new HashSet<String>();
		for (HashMap<String, Object> row : rows)
			out.add(String.valueOf(row.get(key)));
		return out;
	}

	private static Set<String> titles(List<Mp3Info> songs) {
		Set<String> out = new HashSet<String>();
		for (Mp3Info song : songs)
			out.add(song.getTitle());
		return out;
	}


	/** The texts of one view of each shown row of a list. */
	private static Set<String> rows(Activity a, int listId, int id) {
		// Only rows now laid out as children are read, so rows scrolled out of view are missed.
		// Rows without the view, such as a footer, are skipped.
		AppHost.idle();
		ListView list = a.findViewById(listId);
		Set<String> out = new HashSet<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView v = list.getChildAt(i).findViewById(id);
			if (v != null)
				out.add(v.getText().toString());
		}
		return out;
	}

	/**
	 * Returns the first laid-out row whose view shows the text, and fails the test when none does.
	 */
	private static View rowView(ListView list, int id, String text) {
		AppHost.idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView v = list.getChildAt(i).findViewById(id);
			if (v != null && v.getText().toString().equals(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	private static int rowIndex(Activity a, int listId, String title) {
		ListView list = a.findViewById(listId);
		// Rows are looked up by their musicName view, so this works only on song lists.
		return list.getPositionForView(rowView(list, R.id.musicName, title));
	}

	private static void clickRow(Activity a, int listId, int id, String text) {
		ListView list = a.findViewById(listId);
		View row = rowView(list, id, text);
		// The adapter position and id are passed as a real tap would give them to the item click
		// listener.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppHost.idle();
	}

	/** Opens a song row's more panel and taps one of its buttons. */
	private static void rowButton(Activity a, int listId, String title, int button) {
		View row = rowView((ListView) a.findViewById(listId), R.id.musicName, title);
		// performClick also works on a hidden view, so the visibility check is what proves the
		// panel opened before the button is tapped.
		row.findViewById(R.id.moreImg).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.music_more_layout).getVisibility());
		row.findViewById(button).performClick();
		AppHost.idle();
	}

	/** The list's footer (+ 新建歌单), shown or not. */
	private static View footer(ListView list) {
		// The footer view is built fresh from the adapter's last position, and clicking it runs
		// the footer's own listener.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static void type(Activity dialog, String name) {
		((EditText) dialog.findViewById(R.id.new_menu_txt)).setText(name);
		dialog.findViewById(R.id.new_menu_yes).performClick();
	}

	private static void confirm() {
		// Needs a dialog to have been shown. The newest one is the one confirmed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	private void assertGone(String title) {
		// A song counts as gone only when neither the database nor a fresh media scan still lists
		// it.
		assertFalse(column(db().queryAllMusic(), "musicName").contains(title));
		assertFalse(titles(new MediaUtil().getMp3Infos(app)).contains(title));
	}

	/** The player holds the three songs with this one playing, at another place than its row. */
	private void playing(String title, int row) {
		List<Mp3Info> songs = new MediaUtil().getMp3Infos(app);
		Mp3Info song = null;
		for (Mp3Info s : songs)
			if (s.getTitle().equals(title))
				song = s;
		songs.remove(song);
		// If the song's row is 0 it goes to place 1, otherwise to place 0. For example, row 2 puts
		// it first in the player's list.
		int at = row == 0 ? 1 : 0;
		songs.add(at, song);
		MusicPlayer.setMp3Info(songs);
		MusicPlayer.position = at;
		MusicPlayer.isPlaying = true;
	}

	/** Shuffle after an online song: a song of this list is given to the local player. */
	private void shuffle(Activity list, Set<String> songs) {
		// The online flag is set first, so the check in assertPlays that it was cleared proves the
		// tap switched to local play.
		MusicPlayerActivity.isOnline = true;
		list.findViewById(R.id.music_menu_play).performClick();
		assertPlays(songs);
	}

	private void assertPlays(Set<String> songs) {
		// Takes the next started intent off the queue, so each play needs its own call.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(MusicPlayerActivity.isOnline);
		assertEquals(1, MusicPlayer.MUSCI_MSG);
		assertEquals(songs, titles(MusicPlayer.musicInfos));
		// The position only has to fall inside the list. The shuffle picks which song.
		assertTrue(MusicPlayer.position >= 0 && MusicPlayer.position < songs.size());
	}

	private void pressBack() {
		// A full press needs both the down and the up event.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The screen under a finished activity comes back: it is paused and resumed, as the system does. */
	private static void comeBack(Activity under) {
		system(under).callActivityOnPause(under);
		system(under).callActivityOnResume(under);
		AppHost.idle();
	}

	private static Instrumentation system(Activity a) {
		// Reads the activity's private Instrumentation field so the system's lifecycle calls can
		// be made by hand.
		return ReflectionHelpers.getField(a, "mInstrumentation");
	}

	/** The system hands a finished activity's result to the tab activity that asked for it, then resumes the main screen. */
	private void returnFrom(Activity done, Activity asker, int request) {
		system(main).callActivityOnPause(main);
		// The asker's embedded id lets the main screen route the result to that embedded tab. The
		// request code must be the one the tab used. The arguments follow the hidden method's
		// parameters: who, request code, result code, data, caller and reason.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(asker, "mEmbeddedID")),
				ClassParameter.from(int.class, request), ClassParameter.from(int.class, shadowOf(done).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(done).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		system(main).callActivityOnResume(main);
		AppHost.idle();
	}
}
