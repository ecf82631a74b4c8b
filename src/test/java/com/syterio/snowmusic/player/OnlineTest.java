/*
 * Drives the app's online tabs under Robolectric from start-up: it taps tab buttons, list rows,
 * advert galleries and load-more footers, then checks the titles, rows and toasts each screen
 * shows against the catalogue the server serves. Screens are reached through tab, which opens the
 * app once per test and keeps main and online as fields, and through open, which follows the
 * activity the app just started. Both then wait with await until the screen's load mask is hidden
 * and settle the app. Tests make fetches fail with breakServer and startServer, and hold the
 * CatalogueServer class lock to keep fetches pending while they tap again. Static player state is
 * reset before each test so assertPlayerOn reads only what that test's tap set.
 */
package com.syterio.snowmusic.player;

import static com.syterio.snowmusic.host.AppHost.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syterio.snowmusic.host.AppHost;
import com.syterio.snowmusic.host.AppTest;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Issue 3: the online screens, from the app's start, against the replacement server. */
public class OnlineTest extends AppTest {
	/**
	 * The tab host returned by openOnlineTab; wifiPageGivesWayToHomeOnceWifiIsAllowed taps its
	 * bottom buttons to leave the online tab and come back.
	 */
	private MyTabHost main;
	/**
	 * The online tab's activity; it stays null until openOnlineTab runs, and tab and searchFromTab
	 * check that null to open the app only once in each test.
	 */
	private OnlineTab online;

	/**
	 * These statics live on the classes, not on a test instance, so they survive from one test to
	 * the next in the same JVM; without the reset, assertPlayerOn could read a list or position
	 * left by an earlier test.
	 */
	@Before
	public void clearStatics() {
		MusicPlayerActivity.isOnline = false;
		MusicPlayerActivity.mOlineMusicList = new ArrayList<>();
		MusicPlayer.position = 0;
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void job01_homePageFillsEverySlot() {
		// tab returns only after the load mask is hidden, so the home page's text views are
		// already filled when they are read below.
		Activity home = tab(R.id.firstBtn);
		assertEquals(OnLineMusicActivity.class, home.getClass());
		assertEquals("雪山晨光", text(home, R.id.special_name1));
		assertEquals("藏", text(home, R.id.isRed1));
		assertEquals("青草与河流", text(home, R.id.special_name2));
		assertEquals("<<远方的雪山>>", text(home, R.id.album1));
		assertEquals("<<晨光>>", text(home, R.id.album6));
		assertEquals("听风", text(home, R.id.lay3special_name1));
		assertEquals("清晨唤醒", text(home, R.id.lay4MusicName1));
		assertEquals("雨天陪伴", text(home, R.id.lay4MusicName6));
		// Each item in the singer strip is a map, and item reads its "singer" key.
		AdapterView<?> singers = home.findViewById(R.id.listview);
		assertEquals("叶知秋", item(singers, 0).get("singer"));
		assertEquals(8, singers.getAdapter().getCount());
		// gallery waits for the advert adapter to be set before the two adverts are counted.
		assertEquals(2, gallery(home).getAdapter().getCount());
	}

	@Test
	public void job02_moreButtonsListTheServersItems() {
		Activity home = tab(R.id.firstBtn);
		// Each more button starts a new activity; open follows it and waits for that screen's
		// first page.
		home.findViewById(R.id.online_singer_more_btn).performClick();
		ListView singers = open().findViewById(R.id.my_collect_single_list);
		assertEquals(Arrays.asList("叶知秋", "林远山"), values(singers, "singer").subList(0, 2));
		loadMore(singers);
		assertEquals(16, values(singers, "singer").size());

		home.findViewById(R.id.online_music_more_btn).performClick();
		ListView songs = open().findViewById(R.id.online_hot_listView);
		// The song list starts with 8 rows, so after one load-more, indices 7 to 10 run from the
		// last row of page one into page two.
		assertEquals(8, values(songs, "name").size());
		loadMore(songs);
		assertEquals(Arrays.asList("故乡的路", "风过山岗", "月光草原", "星河"), values(songs, "name").subList(7, 11));

		home.findViewById(R.id.online_new_music_more_btn).performClick();
		ListView news = open().findViewById(R.id.online_hot_listView);
		assertEquals(Arrays.asList("听风", "春天的信"), values(news, "name").subList(0, 2));
		loadMore(news);
		assertEquals(16, values(news, "name").size());

		home.findViewById(R.id.online_special_music_more_btn).performClick();
		AdapterView<?> albums = open().findViewById(R.id.gridview);
		// The album grid is compared in full without a load-more, so all seven albums must arrive
		// with the first page.
		assertEquals(Arrays.asList("远方的雪山", "青草与河流", "高原之夜", "心中的湖", "云上的歌", "晨光", "故乡的路"),
				values(albums, "album"));

		home.findViewById(R.id.online_hot_music_more_btn).performClick();
		AdapterView<?> groups = open().findViewById(R.id.gridview);
		assertEquals("清晨唤醒", item(groups, 0).get("music"));
		// Nine groups fill indices 0 to 8, so the last group is checked at index 8.
		assertEquals(9, groups.getAdapter().getCount());
		assertEquals("组合精选", item(groups, 8).get("music"));
	}

	@Test
	public void job03_albumTilesAndRowsOpenTheAlbumsSongs() {
		Activity home = tab(R.id.firstBtn);
		// lay1Layout6 is the sixth album tile, the one job01 shows as album6, so the album screen
		// it opens is headed by that same album.
		home.findViewById(R.id.lay1Layout6).performClick();
		Activity album = open();
		assertEquals(OnlineSpecialContentActivity.class, album.getClass());
		assertEquals("《晨光》", text(album, R.id.head_text));
		ListView list = album.findViewById(R.id.my_collect_single_list);
		assertEquals(Arrays.asList("晨光", "第一缕阳光"), values(list, "name"));
		assertEquals("晨光", item(list, 0).get("album"));

		home.findViewById(R.id.online_special_music_more_btn).performClick();
		AdapterView<?> grid = open().findViewById(R.id.gridview);
		// performItemClick with a null view calls the grid's item click listener for position 0 as
		// a tap would, without a real child view.
		grid.performItemClick(null, 0, 0);
		album = open();
		assertEquals("《远方的雪山》", text(album, R.id.head_text));
		assertEquals(Arrays.asList("雪山晨光", "远方的雪山", "牧人的歌"), values(album.findViewById(R.id.my_collect_single_list), "name"));
	}

	@Test
	public void job04_hotGroupOpensItsSongs() {
		Activity home = tab(R.id.firstBtn);
		home.findViewById(R.id.onlineFirstHotLay2).performClick();
		Activity group = open();
		assertEquals(OnlineHotMenuContentActivity.class, group.getClass());
		assertEquals("夜晚安静", text(group, R.id.head_text));
		assertEquals(Arrays.asList("高原之夜", "月亮升起", "草原的夜", "流星", "湖边的风", "冬天的故事"),
				values(group.findViewById(R.id.my_collect_single_list), "name"));

		home.findViewById(R.id.online_hot_music_more_btn).performClick();
		((AdapterView<?>) open().findViewById(R.id.gridview)).performItemClick(null, 3, 3);
		group = open();
		assertEquals("怀旧时光", text(group, R.id.head_text));
		assertEquals(Arrays.asList("木屋与炉火", "冬天的故事", "老街", "回家", "小河弯弯"),
				values(group.findViewById(R.id.my_collect_single_list), "name"));
	}

	@Test
	public void job05_advertOpensItsSongs() {
		// Position 1 is the second of the two adverts counted in job01.
		gallery(tab(R.id.firstBtn)).performItemClick(null, 1, 1);
		Activity adv = open();
		assertEquals(OnlineAdvContentActivity.class, adv.getClass());
		assertEquals(Arrays.asList("雪山晨光", "高原之夜", "风过山岗", "月光草原"),
				values(adv.findViewById(R.id.my_collect_single_list), "name"));
	}

	@Test
	public void job06_hotTabListsHotSongsUnderAdverts() {
		Activity hot = tab(R.id.secondBtn);
		assertEquals(OnlineHotActivity.class, hot.getClass());
		ListView list = hot.findViewById(R.id.online_hot_listView);
		assertEquals(Arrays.asList("云上的歌", "雪山晨光", "高原之夜"), values(list, "name").subList(0, 3));
		assertEquals(2, gallery(hot).getAdapter().getCount());
		loadMore(list);
		assertEquals(16, values(list, "name").size());
		assertEquals("故乡的路", values(list, "name").get(8));
	}

	@Test
	public void job07_albumTabListsAlbumsUnderAdverts() {
		Activity albums = tab(R.id.thirdBtn);
		assertEquals(OnlineSpecialActivity.class, albums.getClass());
		ListView list = albums.findViewById(R.id.online_special_listView);
		// Rows in the album tab carry the album name in 《》 brackets, unlike the bare names in the
		// more screen's grid.
		assertEquals(Arrays.asList("《云上的歌》", "《远方的雪山》"), values(list, "album").subList(0, 2));
		loadMore(list);
		assertEquals(12, values(list, "album").size());
		gallery(albums).performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("故乡的路", "回家"), values(open().findViewById(R.id.my_collect_single_list), "name"));
		// Position 0 is the advert header, so position 1 is the first album row, index 0 in
		// values, because values skips the header's non-map item.
		list.performItemClick(null, 1, 1);
		Activity album = open();
		assertEquals("《云上的歌》", text(album, R.id.head_text));
		assertEquals("云上的歌", values(album.findViewById(R.id.my_collect_single_list), "name").get(0));
	}

	@Test
	public void job08_singerTabOpensCategoriesAndSingers() {
		Activity singers = tab(R.id.fourthBtn);
		assertEquals(OnlinePlayerActivity.class, singers.getClass());
		AdapterView<?> strip = singers.findViewById(R.id.listview);
		assertEquals("叶知秋", item(strip, 0).get("singer"));
		assertEquals(2, gallery(singers).getAdapter().getCount());
		strip.performItemClick(null, 0, 0);
		Activity songs = open();
		assertEquals(OnlinePlayerContentListActivity.class, songs.getClass());
		assertEquals("叶知秋", text(songs, R.id.head_text));
		assertEquals(8, values(songs.findViewById(R.id.my_collect_single_list), "name").size());

		// The buttons are paired by index with the expected head text and the first singer on each
		// category screen.
		int[] buttons = { R.id.manAndWoman, R.id.womanPlayer, R.id.menPlayer };
		String[][] expected = { { "歌手组合", "雪原乐队" }, { "藏族女歌手", "梅雪晴" }, { "藏族男歌手", "林远山" } };
		// After the loop, list holds the last category's list, and the load-more and row tap below
		// use that list.
		ListView list = null;
		for (int i = 0; i < buttons.length; i++) {
			singers.findViewById(buttons[i]).performClick();
			Activity category = open();
			assertEquals(OnlinePlayerContentActivity.class, category.getClass());
			assertEquals(expected[i][0], text(category, R.id.head_text));
			list = category.findViewById(R.id.my_collect_single_list);
			assertEquals(expected[i][1], values(list, "singer").get(0));
		}
		loadMore(list);
		// Index 8 is checked after one load-more, so the singer shown is one the second page
		// added.
		assertEquals("顾长河", values(list, "singer").get(8));
		list.performItemClick(null, 2, 2);
		songs = open();
		assertEquals("高原风", text(songs, R.id.head_text));
		assertEquals(Arrays.asList("高原之夜", "篝火旁"), values(songs.findViewById(R.id.my_collect_single_list), "name"));
	}

	@Test
	public void singerAndAlbumListsRetryAFailedPageAndLoadEachPageOnce() throws Exception {
		// Every case below goes through failThenLoadTwice, which returns only the rows a retried
		// load adds.
		tab(R.id.firstBtn).findViewById(R.id.online_singer_more_btn).performClick();
		ListView singers = open().findViewById(R.id.my_collect_single_list);
		// Checking the first added row shows that the retry fetched the page that failed, not a
		// later one.
		assertEquals("山谷回声", failThenLoadTwice(singers, "singer").get(0));

		tab(R.id.fourthBtn).findViewById(R.id.womanPlayer).performClick();
		singers = open().findViewById(R.id.my_collect_single_list);
		// Exactly one added row shows that two footer taps during one pending load added that page
		// once.
		assertEquals(Arrays.asList("温岚心"), failThenLoadTwice(singers, "singer"));
		singers.performItemClick(null, 1, 1);
		ListView songs = open().findViewById(R.id.my_collect_single_list);
		assertEquals(Arrays.asList("云上的歌(伴奏)"), failThenLoadTwice(songs, "name"));
		// the line below the songs gives no row click
		assertTrue(!songs.getAdapter().isEnabled(songs.getCount() - 2));

		ListView albums = tab(R.id.thirdBtn).findViewById(R.id.online_special_listView);
		// the advert header gives no row click
		assertTrue(!albums.getAdapter().isEnabled(0));
		assertEquals(Arrays.asList("《星河》", "《风过山岗》", "《春天的信》", "《木屋与炉火》"), failThenLoadTwice(albums, "album"));
		albums.performItemClick(null, 1, 1);
		songs = open().findViewById(R.id.my_collect_single_list);
		assertEquals(Arrays.asList("云上的歌(伴奏)"), failThenLoadTwice(songs, "name"));
		assertTrue(!songs.getAdapter().isEnabled(songs.getCount() - 2));

		// These two screens are built directly by Robolectric rather than reached through a tab,
		// so their first page is awaited here before the failing load.
		for (Class<? extends Activity> type : Arrays.asList(FindMuiceByAlbumActivity.class, FindMuiceBySingerActivity.class)) {
			ListView list = Robolectric.buildActivity(type).setup().get().findViewById(R.id.my_collect_single_list);
			await(() -> !values(list, "name").isEmpty());
			assertEquals(Arrays.asList("云上的歌(伴奏)"), failThenLoadTwice(list, "name"));
			assertTrue(!list.getAdapter().isEnabled(list.getCount() - 2));
		}
	}

	@Test
	public void singerAndAlbumScreensOpenedWhileTheServerFailsSaySo() throws Exception {
		Activity home = tab(R.id.firstBtn);
		// The server is broken before the tap, so the more screen's very first fetch fails.
		AppHost.breakServer();
		home.findViewById(R.id.online_special_music_more_btn).performClick();
		Activity more = open();
		// A hidden load mask shows the failed fetch still ended the loading state.
		assertTrue(!more.findViewById(R.id.load_lay).isShown());
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		for (int button : new int[] { R.id.fourthBtn, R.id.thirdBtn }) {
			// The toast record is cleared so each tab is checked for its own network toast, not
			// the one left by the previous screen.
			ShadowToast.reset();
			assertTrue(!tab(button).findViewById(R.id.load_lay).isShown());
			assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		}
		// the album tab's first page comes with the next load-more
		AppHost.startServer();
		// The loop opened the third tab last, so the current activity is the album tab, whose
		// failed first page the next load-more has to fetch.
		ListView albums = online.getLocalActivityManager().getCurrentActivity().findViewById(R.id.online_special_listView);
		loadMore(albums);
		assertEquals(Arrays.asList("《云上的歌》", "《远方的雪山》"), values(albums, "album").subList(0, 2));
	}

	/**
	 * A load-more while the server is broken, then, with the server back, a tap on the footer and a
	 * second tap a second later, while that page is on its way; returns the rows added.
	 */
	private List<Object> failThenLoadTwice(ListView list, String key) throws Exception {
		// The row count is taken first so the return value holds only the rows this call added.
		int before = values(list, key).size();
		AppHost.breakServer();
		// Clearing the toasts makes sure the toast asserted next comes from this failed load.
		ShadowToast.reset();
		loadMore(list);
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		// A failed load must leave the rows as they were.
		assertEquals(before, values(list, key).size());
		AppHost.startServer();
		// getView on the adapter's last position builds the load-more footer, and that footer is
		// tapped directly.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		android.view.View footer = adapter.getView(adapter.getCount() - 1, null, list);
		footer.performClick();
		// idleFor advances the main looper a second and runs what was posted for that time; the
		// progress bar still being visible shows the page is on its way when the second tap comes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(android.view.View.VISIBLE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		// loadMore here is the second tap, and it waits until rows are added or a toast is shown.
		loadMore(list);
		return values(list, key).subList(before, values(list, key).size());
	}

	@Test
	public void job09_chartsTabShowsSixChartsAndOpensOne() {
		Activity charts = tab(R.id.fifthBtn);
		assertEquals(OnlineOrderActivity.class, charts.getClass());
		// Each chart row shows its chart's leading songs, read here from the first to the sixth
		// chart.
		assertEquals("云上的歌", text(charts, R.id.oneNameLay1));
		assertEquals("星河", text(charts, R.id.threeName3Lay1));
		assertEquals("木屋与炉火", text(charts, R.id.twoNameLay2));
		assertEquals("雪山晨光", text(charts, R.id.oneNameLay3));
		assertEquals("晨钟", text(charts, R.id.threeNameLay4));
		assertEquals("小雨", text(charts, R.id.oneNameLay5));
		assertEquals("高原之夜", text(charts, R.id.threeNameLay6));
		// lay01 opens the first chart, the one the toast test and loadMoreTwice also use.
		charts.findViewById(R.id.lay01).performClick();
		Activity chart = open();
		assertEquals("流行歌曲", text(chart, R.id.head_text));
		ListView list = chart.findViewById(R.id.my_collect_single_list);
		assertEquals(8, values(list, "name").size());
		loadMore(list);
		// The chart has 8 rows on its first page, so indices 8 and 9 are the two songs of its
		// second, last page.
		assertEquals(Arrays.asList("回家", "流星"), values(list, "name").subList(8, 10));
	}

	@Test
	public void job10_searchFindsAlbumsSingersAndSongs() {
		// searchFromTab types into the tab's box and fires the keyboard's search action.
		Activity search = searchFromTab("晨");
		assertEquals(OnlineSearch.class, search.getClass());
		ListView list = search.findViewById(R.id.my_collect_single_list);
		// Results mix row kinds: an album row at 0, a singer row at 1, then songs; values with
		// "name" picks out only the rows that have that key.
		assertEquals("《晨光》", item(list, 0).get("album"));
		assertEquals("晨钟组合", item(list, 1).get("singer"));
		assertEquals(Arrays.asList("雪山晨光", "晨光", "第一缕阳光", "晨钟"), values(list, "name"));

		// Tapping the album row opens the album's songs, and tapping the singer row then opens
		// that singer's song list.
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("晨光", "第一缕阳光"), values(open().findViewById(R.id.my_collect_single_list), "name"));
		list.performItemClick(null, 1, 1);
		Activity singer = open();
		assertEquals(OnlinePlayerContentListActivity.class, singer.getClass());
		assertEquals(Arrays.asList("晨钟"), values(singer.findViewById(R.id.my_collect_single_list), "name"));

		// a new search in OnlineSearch's own box replaces the results
		type(search, R.id.onlineSearchEdt, "林");
		// On the search screen, a tap on searchbuttonclear runs the new search, as the await below
		// shows.
		search.findViewById(R.id.searchbuttonclear).performClick();
		// The results are replaced in the background, so the test waits until a song from the new
		// search appears.
		await(() -> values(list, "name").contains("蓝色的梦"));
		assertEquals("《远方的雪山》", item(list, 0).get("album"));
		assertEquals(Arrays.asList("林远山", "林苗苗"), Arrays.asList(item(list, 1).get("singer"), item(list, 2).get("singer")));
		assertEquals(Arrays.asList("雪山晨光", "远方的雪山", "牧人的歌", "蓝色的梦"), values(list, "name"));

		// the history dropdown offers what was searched
		AutoCompleteTextView tabBox = online.findViewById(R.id.onlineSearchEdt);
		// A click on the tab's box shows the search history, newest first, so "林" comes before
		// "晨".
		tabBox.performClick();
		assertEquals("林", tabBox.getAdapter().getItem(0));
		assertEquals("晨", tabBox.getAdapter().getItem(1));

		// a word inside an earlier one is kept as its own entry
		for (String word : Arrays.asList("远山", "山")) {
			type(search, R.id.onlineSearchEdt, word);
			search.findViewById(R.id.searchbuttonclear).performClick();
			// Settling after each search makes each entry recorded before the next one is typed.
			AppHost.settle();
		}
		tabBox.performClick();
		// "山" is listed apart from "远山" and first, as the newest search.
		assertEquals(Arrays.asList("山", "远山"), Arrays.asList(tabBox.getAdapter().getItem(0), tabBox.getAdapter().getItem(1)));
	}

	@Test
	public void job11_songRowsOpenThePlayerOnThatSong() {
		Activity home = tab(R.id.firstBtn);
		// online_new_music_lay2 is the second new-song row, and job02 lists "春天的信" at index 1 of
		// the new songs.
		home.findViewById(R.id.online_new_music_lay2).performClick();
		assertPlayerOn("春天的信");

		ListView hot = tab(R.id.secondBtn).findViewById(R.id.online_hot_listView);
		// The hot list has the advert header at position 0, so position 3 is index 2 in values,
		// "高原之夜" in job06's order.
		hot.performItemClick(null, 3, 3);
		assertPlayerOn("高原之夜");

		ListView results = searchFromTab("晨").findViewById(R.id.my_collect_single_list);
		// The results have no header: 0 is the album, 1 the singer, 2 the first song, so position
		// 3 is the second song.
		results.performItemClick(null, 3, 3);
		assertPlayerOn("晨光");
	}

	@Test
	public void job12_wifiOnlyWithoutWifiShowsTheNoWifiPage() {
		// wifiOnly writes "yes" to the "set_wifi" preference before the app starts, so the online
		// tab reads it on opening.
		wifiOnly(true);
		openOnlineTab();
		assertEquals(NotNetActivity.class, online.getLocalActivityManager().getCurrentActivity().getClass());
		online.findViewById(R.id.secondBtn).performClick();
		assertEquals(NotNetActivity.class, online.getLocalActivityManager().getCurrentActivity().getClass());
		// A search from the tab's box is refused with the wifi toast, and no activity is started.
		type(online, R.id.onlineSearchEdt, "晨");
		online.findViewById(R.id.searchbuttonclear).performClick();
		assertEquals("请先开启wifi或关闭仅wifi联网", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void job13_findMusicScreensListTheirSongs() {
		for (Class<? extends Activity> type : Arrays.asList(FindMuiceByAlbumActivity.class, FindMuiceBySingerActivity.class)) {
			// setup runs create, start and resume, so the screen's first fetch has begun when the
			// list is read.
			ListView list = Robolectric.buildActivity(type).setup().get().findViewById(R.id.my_collect_single_list);
			await(() -> !values(list, "name").isEmpty());
			assertEquals(Arrays.asList("云上的歌", "白云深处"), values(list, "name").subList(0, 2));
			loadMore(list);
			assertEquals(9, values(list, "name").size());
		}
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void noNetworkShowsTheNoNetworkPage() {
		// no network; the phone's Wi-Fi is there, disconnected
		connectivity().setActiveNetworkInfo(null);
		// Wi-Fi is registered as available but not connected, and no network is active.
		connectivity().setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		openOnlineTab();
		assertEquals(NotNetErrorActivity.class, online.getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals("无网络连接，请检查您的网络!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadMoreEndsWithTheLastPageAndSaysSo() {
		tab(R.id.fifthBtn).findViewById(R.id.lay01).performClick();
		ListView list = open().findViewById(R.id.my_collect_single_list);
		// The first load-more takes the chart from 8 to 10 rows; the second finds no more pages
		// and toasts instead.
		loadMore(list);
		loadMore(list);
		assertEquals(10, values(list, "name").size());
		assertEquals("没有更多歌曲了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchWithEmptyTextOnlyToasts() {
		openOnlineTab();
		// onEditorAction with IME_ACTION_SEARCH acts like the keyboard's search key, here on empty
		// text.
		type(online, R.id.onlineSearchEdt, "").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		Activity search = searchFromTab("晨");
		ShadowToast.reset();
		type(search, R.id.onlineSearchEdt, "");
		search.findViewById(R.id.searchbuttonclear).performClick();
		assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
		AppHost.settle();
		// The four results of the earlier search stay, because the empty search neither cleared
		// nor replaced them.
		assertEquals(4, values(search.findViewById(R.id.my_collect_single_list), "name").size());
	}

	@Test
	public void wifiPageGivesWayToHomeOnceWifiIsAllowed() {
		wifiOnly(true);
		openOnlineTab();
		assertEquals(NotNetActivity.class, online.getLocalActivityManager().getCurrentActivity().getClass());
		// The preference changes while the online tab is shown, so the test leaves the tab and
		// returns to make the app check the setting again.
		wifiOnly(false);
		main.findViewById(R.id.myMusicBtn).performClick();
		main.findViewById(R.id.onLineMusicBtn).performClick();
		AppHost.settle();
		assertEquals(OnLineMusicActivity.class, online.getLocalActivityManager().getCurrentActivity().getClass());
	}

	// ------------------------------------------------------------------ helpers

	private static void wifiOnly(boolean on) {
		// commit writes the preference synchronously, so the next screen to start already reads
		// the new value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("set_wifi", on ? "yes" : "no").commit();
	}

	private void openOnlineTab() {
		// startApp returns the launched activity, which is the tab host the online tab lives in.
		main = (MyTabHost) AppHost.startApp();
		AppHost.settle();
		main.findViewById(R.id.onLineMusicBtn).performClick();
		AppHost.settle();
		// The online tab's own activity manager then holds each inner screen that its buttons
		// open.
		online = (OnlineTab) main.getLocalActivityManager().getCurrentActivity();
	}

	/** The app from its start, tab 在线音乐, then one of OnlineTab's buttons; returns that tab's screen, loaded. */
	private Activity tab(int button) {
		if (online == null)
			openOnlineTab();
		online.findViewById(button).performClick();
		Activity screen = online.getLocalActivityManager().getCurrentActivity();
		// A screen without a load_lay passes at once; others are waited on until the mask is
		// hidden or await gives up.
		await(() -> screen.findViewById(R.id.load_lay) == null || !screen.findViewById(R.id.load_lay).isShown());
		AppHost.settle();
		return screen;
	}

	private Activity searchFromTab(String text) {
		if (online == null)
			openOnlineTab();
		type(online, R.id.onlineSearchEdt, text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return open();
	}

	/** Focuses a text box, as a tap does, and types into it. */
	private static TextView type(Activity screen, int id, String text) {
		TextView box = screen.findViewById(id);
		// Focus is requested first so that the box receives the typed text and the editor action,
		// as a tap would do.
		box.requestFocus();
		// Robolectric's Activity.getCurrentFocus() reports only what the test sets
		((ShadowActivity) Shadow.extract(screen)).setCurrentFocus(box);
		box.setText(text);
		return box;
	}

	/** Starts the screen the app just asked for and waits for its first page. */
	private Activity open() {
		// AppHost.follow starts the activity the app just asked for, so this must be called after
		// the tap that asked for it.
		Activity screen = AppHost.follow();
		await(() -> screen.findViewById(R.id.load_lay) == null || !screen.findViewById(R.id.load_lay).isShown());
		AppHost.settle();
		return screen;
	}

	/** Taps the list's load-more footer and waits for the next page. */
	private void loadMore(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Both the wrapped row count and the toast count are taken, so the wait ends on new rows
		// or on a toast for a failure or the last page.
		int before = adapter.getWrappedAdapter().getCount(), toasts = ShadowToast.shownToastCount();
		// The footer is the last position of the adapter that wraps the list's rows.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		// The looper clock is moved on a second so that work the tap posted for later runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		await(() -> adapter.getWrappedAdapter().getCount() > before || ShadowToast.shownToastCount() > toasts);
		AppHost.settle();
	}

	/** The advert gallery, once its adverts have arrived. */
	private static AdapterView<?> gallery(Activity screen) {
		AdapterView<?> gallery = screen.findViewById(R.id.home_gallery);
		// The adapter is set only once the adverts arrive, so callers can count or click adverts
		// right after this returns.
		await(() -> gallery.getAdapter() != null);
		return gallery;
	}

	private void assertPlayerOn(String name) {
		// The player is the activity the tap just asked for, followed here.
		Activity player = AppHost.follow();
		assertEquals(MusicPlayerActivity.class, player.getClass());
		assertTrue(MusicPlayerActivity.isOnline);
		// The song checked is the one at MusicPlayer.position in the online list the tap handed to
		// the player.
		assertEquals(name, MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("name"));
	}

	/**
	 * This makes up to 250 rounds of idling the app and sleeping 20 ms, about five seconds; it
	 * returns quietly on a timeout, so the caller's next assert is what fails.
	 */
	private static void await(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			AppHost.idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * The cast fails with a ClassCastException if the item at that position is not a map.
	 */
	private static Map<?, ?> item(AdapterView<?> list, int position) {
		return (Map<?, ?>) list.getItemAtPosition(position);
	}

	/**
	 * Items that are not maps or lack the key, such as header items or rows of another kind, are
	 * skipped, so indices in the result are not list positions.
	 */
	private static List<Object> values(AdapterView<?> list, String key) {
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Map<?, ?> m && m.get(key) != null)
				out.add(m.get(key));
		return out;
	}


	/**
	 * This returns Robolectric's shadow of the app's ConnectivityManager, through which the tests
	 * set the network state.
	 */
	private static org.robolectric.shadows.ShadowConnectivityManager connectivity() {
		return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	// ------------------------------------------------------------------ issue 20

	@Test
	public void loadMoreTappedAgainWhileLoadingAddsOnePage() {
		ListView hot = tab(R.id.secondBtn).findViewById(R.id.online_hot_listView);
		// Two taps during one pending load must add one page, so the list reaches the same 16 rows
		// as one load-more in job06.
		loadMoreTwice(hot);
		assertEquals(16, values(hot, "name").size());

		Activity charts = tab(R.id.fifthBtn);
		// the fourth chart has five songs; its row shows the first three
		assertEquals(Arrays.asList("篝火旁", "青稞酒", "晨钟"), Arrays.asList(text(charts, R.id.oneNameLay4),
				text(charts, R.id.twoNameLay4), text(charts, R.id.threeNameLay4)));
		// lay01 opens the first chart, whose two pages hold ten songs in all.
		charts.findViewById(R.id.lay01).performClick();
		ListView chart = open().findViewById(R.id.my_collect_single_list);
		loadMoreTwice(chart);
		assertEquals(10, values(chart, "name").size());
		// Position 10 comes just past the ten rows and must not act as a row.
		assertTrue(!chart.getAdapter().isEnabled(10));

		Activity home = tab(R.id.firstBtn);
		gallery(home).performItemClick(null, 0, 0);
		ListView advert = open().findViewById(R.id.my_collect_single_list);
		loadMoreTwice(advert);
		assertEquals(10, values(advert, "name").size());
		assertTrue(!advert.getAdapter().isEnabled(10));

		// onlineFirstHotLay1 opens the first hot group, which also holds ten songs after both
		// taps.
		home.findViewById(R.id.onlineFirstHotLay1).performClick();
		ListView group = open().findViewById(R.id.my_collect_single_list);
		loadMoreTwice(group);
		assertEquals(10, values(group, "name").size());
		assertTrue(!group.getAdapter().isEnabled(10));

		int[] more = { R.id.online_music_more_btn, R.id.online_new_music_more_btn };
		// Both sizes are those of one load-more in job02, 11 songs and 16 new songs, though the
		// footer is tapped twice here.
		int[] sizes = { 11, 16 };
		for (int i = 0; i < more.length; i++) {
			home.findViewById(more[i]).performClick();
			ListView songs = open().findViewById(R.id.online_hot_listView);
			loadMoreTwice(songs);
			assertEquals(sizes[i], values(songs, "name").size());
		}

		Activity search = searchFromTab("叶知秋");
		ListView found = search.findViewById(R.id.my_collect_single_list);
		loadMoreTwice(found);
		assertEquals(9, values(found, "name").size());
		// a new search while a load-more is on its way shows the new search's results alone
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) found.getAdapter();
		// With the lock held, the load-more's fetch stays pending while the new search is
		// submitted.
		synchronized (server.CatalogueServer.class) {
			adapter.getView(adapter.getCount() - 1, null, found).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			type(search, R.id.onlineSearchEdt, "晨");
			search.findViewById(R.id.searchbuttonclear).performClick();
		}
		// This sleep gives the server time to answer both requests once the lock is released.
		pause(1000);
		await(() -> values(found, "name").contains("晨钟"));
		AppHost.settle();
		// Only the new search's four songs remain, so the late load-more page was not added to
		// them.
		assertEquals(Arrays.asList("雪山晨光", "晨光", "第一缕阳光", "晨钟"), values(found, "name"));
	}

	@Test
	public void failedFetchesEndTheLoadAndSaySo() throws Exception {
		Activity home = tab(R.id.firstBtn);
		home.findViewById(R.id.online_music_more_btn).performClick();
		ListView songs = open().findViewById(R.id.online_hot_listView);
		// The server breaks after the first page has loaded, so only the load-more fails.
		AppHost.breakServer();
		loadMore(songs);
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		AppHost.startServer();
		loadMore(songs);
		// the failed page is asked for again
		assertEquals(11, values(songs, "name").size());

		// Each screen below is opened while the server is down and must end its load with the
		// network toast.
		AppHost.breakServer();
		// The home activity is built directly so that its own first fetch fails.
		assertToldOffline(Robolectric.buildActivity(OnLineMusicActivity.class).setup().get());
		Activity charts = tab(R.id.fifthBtn);
		assertToldOffline(charts);
		charts.findViewById(R.id.lay01).performClick();
		assertToldOffline(AppHost.follow());
		assertToldOffline(tab(R.id.secondBtn));
		for (int button : new int[] { R.id.online_new_music_more_btn, R.id.online_hot_music_more_btn }) {
			home.findViewById(button).performClick();
			assertToldOffline(AppHost.follow());
		}
		// The extras stand in for what a tap on the app would pass to these two screens.
		android.content.Intent advert = new android.content.Intent().putExtra("id", "1");
		assertToldOffline(Robolectric.buildActivity(OnlineAdvContentActivity.class, advert).setup().get());
		android.content.Intent group = new android.content.Intent().putExtra("index", "1").putExtra("music", "清晨唤醒");
		assertToldOffline(Robolectric.buildActivity(OnlineHotMenuContentActivity.class, group).setup().get());
		assertToldOffline(searchFromTab("晨"));
	}

	@Test
	public void shortHomeListsShowWhatTheyHave() throws Exception {
		// three albums, three songs (one recommended) and two song groups
		java.nio.file.Path catalogue = java.nio.file.Files.createTempFile("catalogue", ".txt");
		List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(java.nio.file.Path.of("stubs/server/catalogue.txt")));
		lines.removeIf(line -> line.matches("(album\t(2[4-9]|3\\d)|song\t10(0[4-9]|[1-4]\\d)|group\t[3-9])\t.*"));
		java.nio.file.Files.write(catalogue, lines);
		// The property points the server at the cut copy; reset is called under it and again in
		// finally after it is cleared, so later tests see the full catalogue.
		System.setProperty("catalogue.file", catalogue.toString());
		try {
			server.CatalogueServer.reset();
			Activity home = tab(R.id.firstBtn);
			assertEquals("雪山晨光", text(home, R.id.special_name1));
			assertEquals("<<高原之夜>>", text(home, R.id.album3));
			assertEquals("牧人的歌", text(home, R.id.lay3special_name3));
			assertEquals("夜晚安静", text(home, R.id.lay4MusicName2));
			// With only three albums there is no sixth tile to open, so the tap must start no
			// activity.
			home.findViewById(R.id.lay1Layout6).performClick();
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			System.clearProperty("catalogue.file");
			server.CatalogueServer.reset();
		}
	}

	/** Taps the load-more footer, then again while the first page is still asked for, and waits for what comes. */
	private void loadMoreTwice(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// the server answers nothing while its lock is held here
		synchronized (server.CatalogueServer.class) {
			for (int i = 0; i < 2; i++) {
				adapter.getView(adapter.getCount() - 1, null, list).performClick();
				// Idling between taps runs whatever the first tap posted before the second tap
				// comes.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			}
		}
		// No await here: the pause lets the reply arrive after the lock is released, and settle
		// then applies it.
		pause(500);
		AppHost.settle();
	}

	/** The screen's load mask has gone and the network toast was shown. */
	private static void assertToldOffline(Activity screen) {
		// The mask is waited on, then checked again after settling, so a mask that comes back
		// fails.
		await(() -> !screen.findViewById(R.id.load_lay).isShown());
		AppHost.settle();
		assertTrue(!screen.findViewById(R.id.load_lay).isShown());
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		// The toast record is cleared so the next call sees only its own screen's toast.
		ShadowToast.reset();
	}

	/**
	 * This sleeps in real time, unlike idleFor, which moves the looper clock without waiting.
	 */
	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
