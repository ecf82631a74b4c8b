/*
 * Drives the app under Robolectric through its own screens, mostly from the launcher start,
 * against the CatalogueServer, and checks accounts, collections, settings, feedback and the data
 * plan. A logged-in account lives in static fields of ServerAccess, and the switches live in
 * GlobalValue and PushManager. The superclass's @Before runs first (server started, its state
 * reset, device prepared). newPhone then clears those statics, so each test sees a first start.
 * The helpers either click and then settle the main looper, or click and use AppHost.follow() to
 * get the activity that the click started. State that must outlive restart() can only come from
 * what the app stored, such as its database and preferences, because freshProcess clears every
 * static that holds a login.
 */
package com.syterio.snowmusic.player;

import static com.syterio.snowmusic.host.AppHost.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.host.AppHost;
import com.syterio.snowmusic.host.AppTest;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import server.CatalogueServer;

/** Account, collection, settings, feedback and the data plan (issue 7), each from the app's start. */
@Config(shadows = AccountTest.SimCard.class)
public class AccountTest extends AppTest {
	/** The phone's own number, which the device gives every context alike. */
	@Implements(TelephonyManager.class)
	public static class SimCard extends ShadowTelephonyManager {
		/**
		 * Null until a test sets it, so getLine1Number gives null by default. The data plan test
		 * sets it to NUMBER before a restart, so the app finds the account's own number on the
		 * SIM.
		 */
		static String number;

		@Implementation
		protected String getLine1Number() {
			return number;
		}
	}

	/**
	 * The tests expect logging in with NUMBER and PASSWORD to give uid 10001 and nickname NICK
	 * from the server, and compare against these values throughout.
	 */
	static final String NUMBER = "13012345678", PASSWORD = "snow123", NICK = "雪域听众";
	/**
	 * Used for direct ServerAccess and DatabaseUtil calls, for the default preferences, and
	 * through shadowOf(app) for the queue of started activities.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void newPhone() {
		// The field is static, so without this line a number set by one test would still be on the
		// SIM in the next.
		SimCard.number = null;
		freshProcess();
	}

	/** The statics as a new process of the app has them. */
	static void freshProcess() {
		// restart() relies on this reset. secondLoginIsRestoredAtTheNextStart asserts uid 10001
		// after a restart, and that value can only come from storage because uid is zeroed here.
		ServerAccess.code = "";
		ServerAccess.uid = 0;
		ServerAccess.loginType = 0;
		ServerAccess.number = "";
		ServerAccess.nickname = "";
		OnekeyShare.lastText = null;
		// Cleared so that settingSwitchesAreKeptAndTakeEffectAtTheNextStart can see whether the
		// start itself turns push on.
		PushManager.working = false;
		// The three switches start out on. The settings test turns them off and expects false
		// after restart(), so the start must read them back from storage.
		GlobalValue.bCheckUpdate = true;
		GlobalValue.bStartUpdate = true;
		GlobalValue.bPlayDown = true;
		MusicPlayer.musicInfos = null;
		MusicPlayerActivity.isOnline = false;
		// Both download managers are nulled so the next start builds its own.
		GlobalValue.g_DownloadManager = null;
		GlobalValue.g_PlayDownload = null;
	}

	// ---------------------------------------------------------------- helpers

	/** A start of the app as after a restart. */
	MyTabHost restart() {
		// Earlier activities are left unfinished. Callers must use the returned MyTabHost, because
		// header() and myMusic() of the old one show the old state.
		freshProcess();
		return start();
	}

	MyTabHost start() {
		// Settling right after the start lets the first screens finish the loads they posted,
		// before any assertion reads them.
		MyTabHost main = (MyTabHost) AppHost.startApp();
		AppHost.settle();
		return main;
	}

	static NativeMusicManageActivity myMusic(MyTabHost main) {
		// The tab activity registered as "1" in the host's LocalActivityManager. Every account
		// test reads the header from it.
		return (NativeMusicManageActivity) main.getLocalActivityManager().getActivity("1");
	}

	static TextView header(MyTabHost main) {
		// One view does two jobs. When logged out it opens LoginActivity, when logged in it opens
		// LoginOutActivity, and it shows the nickname or the login prompt.
		return (TextView) myMusic(main).findViewById(R.id.user_headTxt);
	}

	/** Clicks the view and starts the activity the click asked for. */
	static Activity open(View v) {
		// The assertion fails the test if no click listener handled the click. Otherwise open()
		// would hand back whatever activity was started earlier.
		assertTrue(v.performClick());
		return AppHost.follow();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		// Unlike open(), this does not check that the click was handled. Some buttons here only
		// change state and start nothing.
		a.findViewById(id).performClick();
		AppHost.settle();
	}

	/** The screen comes back to the front, as when the one opened over it closes. */
	static void back(Activity a) {
		// Pausing and then resuming runs the screen's onResume. That is where the tests expect the
		// header and the song count to be redrawn after a login or logout.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
	}


	/** The intent of the last activity the app asked to start, taken off the queue. */
	Intent started() {
		// Used after buttons that open a web address. The test reads the intent's data string and
		// never starts the target activity.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds, for some 20 seconds. */
	static void until(BooleanSupplier condition) {
		// The condition is checked before each settle, so this returns at once when it already
		// holds. The final assertion reports a condition that never came true.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			AppHost.settle();
		assertTrue(condition.getAsBoolean());
	}

	static String toast() {
		// Only the latest toast is seen. A step that raises two toasts can be checked only for its
		// last one.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the more panel of a list row and clicks one of its buttons. */
	static void rowButton(Activity a, int listId, int position, int buttonId) {
		ListView list = (ListView) a.findViewById(listId);
		// A null convertView makes the adapter inflate and bind a fresh row for that position.
		// Clicks on this row act on the adapter's data, not on a row that is on screen.
		View row = list.getAdapter().getView(position, null, list);
		// The row's more panel must be opened before its buttons are clicked. Both clicks are
		// asserted to be handled.
		assertTrue(row.findViewById(R.id.moreImg).performClick());
		assertTrue(row.findViewById(buttonId).performClick());
		AppHost.settle();
	}

	/** The online tab's home screen, then the screen one of its buttons opens, loaded. */
	static Activity openOnline(MyTabHost main, int buttonId) {
		// Tab "2" holds the online screens, and its own tab "1" is their home screen. The settle
		// lets the tab's activity be created before it is looked up.
		main.findViewById(R.id.onLineMusicBtn).performClick();
		AppHost.settle();
		OnlineTab online = (OnlineTab) main.getLocalActivityManager().getActivity("2");
		Activity screen = open(online.getLocalActivityManager().getActivity("1").findViewById(buttonId));
		AppHost.settle();
		return screen;
	}

	/** The song indices the server keeps for the account 10001. */
	String serverCollection() throws Exception {
		List<String> indices = new ArrayList<>();
		// The collection is read back from the server itself through the app's ServerAccess, for
		// account 10001. This checks what the app sent, whatever the local database holds.
		for (Map<String, Object> song : new ServerAccess(app).getConllect(10001, -1, new String[] { "index" }))
			indices.add(song.get("index").toString());
		// List.toString form, for example "[1001]" for one song and "[]" for none.
		return indices.toString();
	}

	LoginActivity logIn(MyTabHost main, String number, String password) {
		LoginActivity login = (LoginActivity) open(header(main));
		type(login, R.id.number, number);
		type(login, R.id.password, password);
		click(login, R.id.loginBtn);
		return login;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void registerGetsCodeAndLogsInWithTheNewAccount() {
		MyTabHost main = start();
		LoginActivity login = (LoginActivity) open(header(main));
		RegisterActivity register = (RegisterActivity) open(login.findViewById(R.id.registerBtn));
		type(register, R.id.numberEdt, "18600001111");
		click(register, R.id.getCheckingBtn);
		// The code the server generated for this number, read back the way a user would read it
		// from the SMS.
		String code = CatalogueServer.lastCode("18600001111");
		type(register, R.id.authCode, code);
		type(register, R.id.passwordEdt, "secret1");
		type(register, R.id.verifyPasswordEdt, "secret1");
		click(register, R.id.registerBtn);
		assertTrue(register.isFinishing());
		// Registration was started for a result from the login screen. The test carries that
		// result back by hand, and the login screen then logs in with the new account.
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(started, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		AppHost.settle();
		assertEquals("登陆成功", toast());
		assertEquals("18600001111", ServerAccess.number);
		// The expected nickname is 用户 plus the last four digits of the number, so 18600001111
		// gives 用户1111.
		assertEquals("用户1111", ServerAccess.nickname);
		assertTrue(login.isFinishing());
	}

	@Test
	public void logInSetsTheAccountHeaderAndCollection() throws Exception {
		ServerAccess.loginType = 0;
		// Before the start, song 1003 is put in the account's server collection. After the start,
		// 1001 is put only in the local collection. After login the local collection must match
		// the server's: 1003 is there and 1001 is gone.
		new ServerAccess(app).addToConllect(1003, 10001);
		MyTabHost main = start();
		new DatabaseUtil(app).insertConllect(1001, 10001);
		LoginActivity login = logIn(main, NUMBER, PASSWORD);
		assertEquals("登陆成功", toast());
		assertTrue(login.isFinishing());
		assertEquals(10001, ServerAccess.uid);
		assertEquals(NICK, new DatabaseUtil(app).getUser().get("nickname"));
		assertTrue(new DatabaseUtil(app).haveConllect(1003));
		assertFalse(new DatabaseUtil(app).haveConllect(1001));
		back(main);
		assertEquals(NICK, header(main).getText().toString());
		// One song, 1003, so the count reads 共1首歌曲.
		assertEquals("共1首歌曲", ((TextView) myMusic(main).findViewById(R.id.arrowscountTxt)).getText().toString());
	}

	@Test
	public void secondLoginIsRestoredAtTheNextStart() {
		MyTabHost main = start();
		logIn(main, NUMBER, PASSWORD);
		// A second LoginActivity, built directly outside the tabs, logs the same account in again
		// before the restart.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, new Intent(main, LoginActivity.class)).setup().get();
		type(again, R.id.number, NUMBER);
		type(again, R.id.password, PASSWORD);
		click(again, R.id.loginBtn);
		main = restart();
		assertEquals(10001, ServerAccess.uid);
		assertEquals(NICK, header(main).getText().toString());
	}

	@Test
	public void logOutFromTheHeaderStaysLoggedOut() {
		MyTabHost main = start();
		logIn(main, NUMBER, PASSWORD);
		back(main);
		// Now that someone is logged in, the header opens the logout screen instead of the login.
		LoginOutActivity out = (LoginOutActivity) open(header(main));
		click(out, R.id.yesBtn);
		back(main);
		assertEquals("点击登录/注册", header(main).getText().toString());
		main = restart();
		// The logout must have reached storage, because freshProcess would also have zeroed the
		// uid of a login that was never stored.
		assertEquals(0, ServerAccess.uid);
		assertEquals("点击登录/注册", header(main).getText().toString());
	}

	@Test
	public void forgottenPasswordIsChangedAndLogsIn() {
		MyTabHost main = start();
		LoginActivity login = (LoginActivity) open(header(main));
		UnknowPasswordActivity forgot = (UnknowPasswordActivity) open(login.findViewById(R.id.unknowTxt));
		type(forgot, R.id.numberEdt, NUMBER);
		click(forgot, R.id.getCheckingBtn);
		type(forgot, R.id.authCode, CatalogueServer.lastCode(NUMBER));
		type(forgot, R.id.passwordEdt, "newpass");
		type(forgot, R.id.verifyPasswordEdt, "newpass");
		click(forgot, R.id.registerBtn);
		assertEquals("修改成功!", toast());
		assertTrue(forgot.isFinishing());
		// The same login screen that opened the reset is still open underneath it, and takes the
		// new password.
		type(login, R.id.number, NUMBER);
		type(login, R.id.password, "newpass");
		click(login, R.id.loginBtn);
		assertEquals("登陆成功", toast());
		assertEquals(10001, ServerAccess.uid);
	}

	@Test
	public void weiboLoginsGoThroughShareSdk() {
		MyTabHost main = start();
		LoginActivity sina = (LoginActivity) open(header(main));
		click(sina, R.id.login_sina);
		assertEquals("登陆成功", toast());
		assertTrue(sina.isFinishing());
		// The tests expect 1 as the login type after a Weibo login.
		assertEquals(1, ServerAccess.loginType);
		assertEquals(10001, ServerAccess.uid);
		assertEquals("SnowUser", ServerAccess.nickname);
		// Logs out through the header's logout screen, so the Tencent login starts from a
		// logged-out state.
		click(open(header(main)), R.id.yesBtn);
		LoginActivity tencent = (LoginActivity) open(header(main));
		click(tencent, R.id.login_tx);
		assertTrue(tencent.isFinishing());
		assertEquals(10001, ServerAccess.uid);
		assertEquals("SnowUser", ServerAccess.nickname);
	}

	@Test
	public void collectFromAnOnlineListAndThePlayer() throws Exception {
		MyTabHost main = start();
		// The more button leads to the hot list. The first collect tap there, made while logged
		// out, must open the login screen instead of collecting.
		Activity list = openOnline(main, R.id.online_music_more_btn);
		rowButton(list, R.id.online_hot_listView, 0, R.id.onHotList_btn_conllect);
		assertTrue(AppHost.follow() instanceof LoginActivity);
		logIn(main, NUMBER, PASSWORD);
		rowButton(list, R.id.online_hot_listView, 0, R.id.onHotList_btn_conllect);
		assertEquals("收藏成功!", toast());
		assertTrue(new DatabaseUtil(app).haveConllect(1001));
		assertEquals("[1001]", serverCollection());
		// A second tap on the same row toggles the song out of the collection again, both locally
		// and on the server.
		rowButton(list, R.id.online_hot_listView, 0, R.id.onHotList_btn_conllect);
		assertEquals("已删除收藏!", toast());
		assertFalse(new DatabaseUtil(app).haveConllect(1001));
		assertEquals("[]", serverCollection());
		ListView songs = (ListView) list.findViewById(R.id.online_hot_listView);
		// Position 1 of the hot list. Its index is read first so the player's collect can be
		// checked against it.
		String second = ((Map<?, ?>) songs.getItemAtPosition(1)).get("index").toString();
		songs.performItemClick(null, 1, 1);
		MusicPlayerActivity player = (MusicPlayerActivity) AppHost.follow();
		click(player, R.id.collect_btn);
		assertEquals("收藏成功!", toast());
		assertEquals("[" + second + "]", serverCollection());
	}

	@Test
	public void myCollectedSongsLoadMorePlayDownloadAndRemove() throws Exception {
		Activity mine = openTenCollectedSongs();
		ListView list = (ListView) mine.findViewById(R.id.my_collect_single_list);
		// Ten songs are on the server but the first page shows eight rows. The footer row is left
		// out of the count.
		assertEquals(8, list.getAdapter().getCount() - list.getFooterViewsCount());
		// The last adapter item is the load-more footer. Its click schedules the next page, which
		// only runs once the looper's clock moves on by a second.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertTrue(more.performClick());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.settle();
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		rowButton(mine, R.id.my_collect_single_list, 0, R.id.onConllect_btn_download);
		assertEquals("已加入下载!", toast());
		assertTrue(new DatabaseUtil(app).haveDownload(1001));
		rowButton(mine, R.id.my_collect_single_list, 0, R.id.onConllect_btn_conllect);
		assertEquals("已删除收藏!", toast());
		assertFalse(serverCollection().contains("1001"));
		// One of ten removed leaves nine rows.
		assertEquals(9, list.getAdapter().getCount() - list.getFooterViewsCount());
		// After 1001 is removed the rows are 1002, 1003, 1004 and so on, so position 2 should play
		// 1004.
		list.performItemClick(null, 2, 2);
		AppHost.follow();
		assertEquals("1004", MusicPlayerActivity.mOlineMusicList.get(MusicPlayer.position).get("index"));
	}

	@Test
	public void myCollectedSongsPageThatFailsIsToldAndFetchedAgain() throws Exception {
		ListView list = (ListView) openTenCollectedSongs().findViewById(R.id.my_collect_single_list);
		assertFalse(list.getAdapter().isEnabled(8)); // the line under the songs is no song
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		AppHost.breakServer();
		assertTrue(more.performClick());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.settle();
		assertEquals("请检查网络!", toast());
		AppHost.startServer();
		// The same footer view is clicked again. A failed page must leave it able to start another
		// fetch.
		assertTrue(more.performClick());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Still loading while the page is on its way, so a second pull starts no second fetch.
		assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		AppHost.settle();
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	/** Ten songs collected on the server, logged in, 我收藏的单曲 open with its first page. */
	private Activity openTenCollectedSongs() throws Exception {
		ServerAccess.loginType = 0;
		for (int index = 1001; index <= 1010; index++)
			new ServerAccess(app).addToConllect(index, 10001);
		MyTabHost main = start();
		logIn(main, NUMBER, PASSWORD);
		back(main);
		// The collection screen opens inside the tab host, so it becomes the host's current
		// activity.
		click(myMusic(main), R.id.myCollectSingleLayout);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void settingSwitchesAreKeptAndTakeEffectAtTheNextStart() {
		MyTabHost main = start();
		// Push is on at the first start, and the server's catalogue offers a newer version, so the
		// update prompt shows.
		assertTrue(PushManager.working);
		Dialog updatePrompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本!", shadowOf((AlertDialog) updatePrompt).getTitle().toString());
		setActivity set = (setActivity) open(myMusic(main).findViewById(R.id.setBtn));
		click(set, R.id.messageSendSwitch);
		assertEquals("已关闭推送, 下次生效!", toast());
		click(set, R.id.playdownSwitch);
		click(set, R.id.updateSwitch);
		click(set, R.id.wifiSwitch);
		main = restart();
		assertFalse(PushManager.working);
		assertFalse(GlobalValue.bPlayDown);
		assertFalse(GlobalValue.bStartUpdate);
		// With the update switch off, no new prompt was shown at the restart, so the latest dialog
		// is still the same object.
		assertTrue(updatePrompt == ShadowAlertDialog.getLatestAlertDialog());
		header(main).performClick();
		// With the wifi-only switch on, the header refuses to go online on this device and shows a
		// toast instead.
		assertEquals("请先开启wifi或关闭仅wifi联网", toast());
		set = (setActivity) open(myMusic(main).findViewById(R.id.setBtn));
		click(set, R.id.messageSendSwitch);
		assertEquals("已开启推送, 下次生效!", toast());
	}

	@Test
	public void settingsTimerUpdateRatingAppsAndAbout() {
		MyTabHost main = start();
		setActivity set = (setActivity) open(myMusic(main).findViewById(R.id.setBtn));
		AppHost.settle();
		// The new-version mark shows because the server reports a newer version.
		assertEquals(View.VISIBLE, set.findViewById(R.id.new_version).getVisibility());
		click(set, R.id.set_stop_lay);
		// The first choice of the timer dialog is the 10-minute stop.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("播放器10分钟后停止!", toast());
		assertEquals("10分钟后停止", text(set, R.id.musicStopTimeTxt));
		click(set, R.id.check_version);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本!", shadowOf(update).getTitle().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's click reach the point where it queues its view intent.
		AppHost.idle();
		assertEquals("http://apps.example/music-player", started().getDataString());
		click(set, R.id.mark_lay);
		assertEquals("http://apps.example/music-player", started().getDataString());
		assertEquals("旅途相册", text(set, R.id.setBottomTxt4));
		Drawable icon = ((ImageView) set.findViewById(R.id.setBottomImg1)).getDrawable();
		// The bottom row of apps is expected to come from the server: the fourth label's text, and
		// a bitmap 16 pixels wide in the first image.
		assertEquals(16, ((BitmapDrawable) icon).getBitmap().getWidth());
		click(set, R.id.setBottomImg1);
		assertEquals("http://apps.example/weather", started().getDataString());
		assertTrue(open(set.findViewById(R.id.set_about_layout)) instanceof AboutActivity);
	}

	@Test
	public void feedbackIsKeptByTheServer() {
		MyTabHost main = start();
		setActivity set = (setActivity) open(myMusic(main).findViewById(R.id.setBtn));
		IdeaActivity idea = (IdeaActivity) open(set.findViewById(R.id.ideaLay));
		type(idea, R.id.idea_content, "希望增加歌词下载");
		type(idea, R.id.idea_mail, "listener@example.com");
		click(idea, R.id.idea_okBtn);
		assertEquals("提交成功, 谢谢您的宝贵意见!", toast());
		assertTrue(idea.isFinishing());
		// The server keeps each feedback entry with a content field and a mail field. This test
		// posts exactly one.
		assertEquals("希望增加歌词下载", CatalogueServer.feedback().get(0).get("content"));
		assertEquals("listener@example.com", CatalogueServer.feedback().get(0).get("mail"));
	}

	@Test
	public void dataPlanIsOrderedQueriedAndCancelled() {
		MyTabHost main = start();
		setActivity set = (setActivity) open(myMusic(main).findViewById(R.id.setBtn));
		// Asking for the data plan while logged out goes through the login screen. After the login
		// the app itself opens FlowActivity.
		LoginActivity login = (LoginActivity) open(set.findViewById(R.id.check_flow));
		type(login, R.id.number, NUMBER);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.loginBtn);
		FlowActivity flow = (FlowActivity) AppHost.follow();
		// The plan answers arrive after a request, not at once, so until() keeps settling until
		// the text appears.
		until(() -> text(flow, R.id.tips).equals("您目前未成功订购流量包!"));
		click(flow, R.id.btn_search);
		until(() -> text(flow, R.id.tips).startsWith("您已开通流量包功能"));
		type(flow, R.id.edit_phone, "18600002222");
		// A different number queried through the second search button shows that it has no plan.
		click(flow, R.id.btn_search1);
		assertEquals("您目前未成功订购流量包!", text(flow, R.id.tips));
		// With the SIM's number now the account's own, the start is expected to show the plan's
		// success dialog.
		SimCard.number = NUMBER;
		restart();
		until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(
				d -> "恭喜您成功订购联通流量包!".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		// The earlier FlowActivity is still in use. The same button now ends with the cancellation
		// message.
		click(flow, R.id.btn_search);
		until(() -> text(flow, R.id.tips).equals("该手机退订成功!"));
	}

	@Test
	public void shareFromThePlayerAChartAndTheSearchResults() {
		MyTabHost main = start();
		// The play button opens the player on its local list. The share text must name the current
		// song between angle brackets.
		MusicPlayerActivity player = (MusicPlayerActivity) open(main.findViewById(R.id.musicPlayImgBtn));
		click(player, R.id.music_play_share_btn);
		assertTrue(OnekeyShare.lastText, OnekeyShare.lastText.contains("<" + MusicPlayer.musicInfos.get(MusicPlayer.position).getTitle() + ">"));
		main.findViewById(R.id.onLineMusicBtn).performClick();
		AppHost.settle();
		OnlineTab online = (OnlineTab) main.getLocalActivityManager().getActivity("2");
		click(online, R.id.fifthBtn);
		Activity chart = open(online.getLocalActivityManager().getCurrentActivity().findViewById(R.id.lay01));
		AppHost.settle();
		rowButton(chart, R.id.my_collect_single_list, 0, R.id.onHotList_btn_share);
		assertTrue(OnekeyShare.lastText, OnekeyShare.lastText.contains("<云上的歌>"));
		// The search results are built directly with the query in the "content" extra, without
		// going through the search box.
		Intent search = new Intent(online, OnlineSearch.class).putExtra("content", "牧人的歌");
		Activity results = Robolectric.buildActivity(OnlineSearch.class, search).setup().get();
		AppHost.settle();
		rowButton(results, R.id.my_collect_single_list, 0, R.id.onHotList_btn_share);
		assertTrue(OnekeyShare.lastText, OnekeyShare.lastText.contains("<牧人的歌>"));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void smsCodeIsRefusedWithinTwoMinutes() {
		// Built alone, without the app's start. The "get_code" preference holds the app's last
		// send time.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.numberEdt, "18600001111");
		click(register, R.id.getCheckingBtn);
		String first = CatalogueServer.lastCode("18600001111");
		click(register, R.id.getCheckingBtn);
		assertEquals("离上次发送未超过2分钟!", toast());
		// Removing the send time gets past the app's own two-minute rule. The server still keeps
		// the first code, yet registering with it is refused.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("get_code").commit();
		click(register, R.id.getCheckingBtn);
		assertEquals(first, CatalogueServer.lastCode("18600001111"));
		type(register, R.id.authCode, first);
		type(register, R.id.passwordEdt, "secret1");
		type(register, R.id.verifyPasswordEdt, "secret1");
		click(register, R.id.registerBtn);
		assertEquals("验证码不正确!", toast());
		// Writes a send time three minutes back in the app's format, "yyyy-MM-dd HH:mm", and moves
		// the server's clock on by 180000 ms, so both sides see more than two minutes gone.
		String longAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 180_000));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("get_code", longAgo).commit();
		CatalogueServer.advanceClock(180_000);
		click(register, R.id.getCheckingBtn);
		assertEquals("正在发送!", toast());
		type(register, R.id.authCode, CatalogueServer.lastCode("18600001111"));
		click(register, R.id.registerBtn);
		assertEquals("注册成功!", toast());
	}

	@Test
	public void anSmsCodeHoldsOnlyForTheNumberItWasSentTo() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.numberEdt, "18600002222");
		click(register, R.id.getCheckingBtn);
		// Cleared between sends so that the app's two-minute rule does not block the second
		// number.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("get_code").commit();
		type(register, R.id.numberEdt, "18600001111");
		click(register, R.id.getCheckingBtn);
		type(register, R.id.authCode, CatalogueServer.lastCode("18600001111"));
		type(register, R.id.passwordEdt, "secret1");
		type(register, R.id.verifyPasswordEdt, "secret1");
		type(register, R.id.numberEdt, "18600002222"); // edited after the code came
		click(register, R.id.registerBtn);
		assertEquals("注册失败，请重试!", toast());
		type(register, R.id.numberEdt, "18600001111");
		click(register, R.id.registerBtn);
		assertEquals("注册成功!", toast());
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("get_code").commit();
		UnknowPasswordActivity forgot = Robolectric.buildActivity(UnknowPasswordActivity.class).setup().get();
		type(forgot, R.id.numberEdt, NUMBER);
		click(forgot, R.id.getCheckingBtn);
		// The same clearing between the two sends of the reset screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("get_code").commit();
		type(forgot, R.id.numberEdt, "18600003333");
		click(forgot, R.id.getCheckingBtn);
		type(forgot, R.id.authCode, CatalogueServer.lastCode("18600003333"));
		type(forgot, R.id.passwordEdt, "newpass");
		type(forgot, R.id.verifyPasswordEdt, "newpass");
		type(forgot, R.id.numberEdt, NUMBER);
		click(forgot, R.id.registerBtn);
		assertEquals("修改失败，请重试!", toast());
	}

	@Test
	public void accountRequestsThatGetNoAnswerAreToldAndCanBeTriedAgain() throws Exception {
		MyTabHost main = start();
		AppHost.breakServer();
		LoginActivity login = logIn(main, NUMBER, PASSWORD);
		assertEquals("请检查网络!", toast());
		assertEquals(View.GONE, login.findViewById(R.id.load_lay).getVisibility());
		RegisterActivity register = (RegisterActivity) open(login.findViewById(R.id.registerBtn));
		type(register, R.id.numberEdt, "18600001111");
		click(register, R.id.getCheckingBtn);
		assertEquals("请检查网络!", toast());
		// Cleared so the app's two-minute rule cannot be the reason the next send is refused. The
		// toast that follows can then only come from the missing answer.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("get_code").commit();
		UnknowPasswordActivity forgot = (UnknowPasswordActivity) open(login.findViewById(R.id.unknowTxt));
		type(forgot, R.id.numberEdt, NUMBER);
		click(forgot, R.id.getCheckingBtn);
		assertEquals("请检查网络!", toast());
		AppHost.startServer();
		click(login, R.id.loginBtn);
		assertEquals("登陆成功", toast());
	}

	@Test
	public void noNewerVersionGivesItsToastAndNoMark() throws Exception {
		Path catalogue = Files.createTempFile("catalogue", ".txt");
		// A copy of the catalogue in which only the version row is replaced, giving a version the
		// test expects to be no newer than the app.
		Files.write(catalogue, Files.readAllLines(Path.of("stubs/server/catalogue.txt")).stream()
				.map(line -> line.startsWith("version\t") ? "version\t1.2\t-\thttp://apps.example/music-player" : line).toList());
		// The server reads this property on reset(). The finally block clears it and resets again
		// so later tests get the usual catalogue.
		System.setProperty("catalogue.file", catalogue.toString());
		try {
			CatalogueServer.reset();
			setActivity set = Robolectric.buildActivity(setActivity.class).setup().get();
			AppHost.settle();
			assertEquals(View.GONE, set.findViewById(R.id.new_version).getVisibility());
			click(set, R.id.check_version);
			assertEquals("当前已是最新版本!", toast());
		} finally {
			System.clearProperty("catalogue.file");
			CatalogueServer.reset();
		}
	}

	@Test
	public void wrongPasswordAndEmptyFieldsDoNotLogIn() {
		MyTabHost main = start();
		LoginActivity login = logIn(main, NUMBER, "wrong1");
		assertEquals("账号或密码错误", toast());
		assertFalse(login.isFinishing());
		assertEquals(0, ServerAccess.uid);
		type(login, R.id.password, "");
		click(login, R.id.loginBtn);
		assertEquals("密码不能为空", toast());
		// With both fields empty the number message shows, so the number is checked before the
		// password.
		type(login, R.id.number, "");
		click(login, R.id.loginBtn);
		assertEquals("账号不能为空", toast());
		assertTrue(new DatabaseUtil(app).getUser().isEmpty());
	}

	@Test
	public void shortFeedbackIsRefused() {
		IdeaActivity idea = Robolectric.buildActivity(IdeaActivity.class).setup().get();
		// Two characters is fewer than the five required. In the second submit, "a@b" is refused
		// as a mail address.
		type(idea, R.id.idea_content, "很好");
		type(idea, R.id.idea_mail, "listener@example.com");
		click(idea, R.id.idea_okBtn);
		assertEquals("内容不能少于5个字.", toast());
		type(idea, R.id.idea_content, "希望增加歌词下载");
		type(idea, R.id.idea_mail, "a@b");
		click(idea, R.id.idea_okBtn);
		assertEquals("请填写邮箱.", toast());
		assertTrue(CatalogueServer.feedback().isEmpty());
	}

	@Test
	public void dataPlanIsOnlyForUnicomNumbers() {
		// With code "1" and a number outside the Unicom ranges, the plan screen refuses with its
		// tip.
		ServerAccess.code = "1";
		ServerAccess.number = "13800001111";
		FlowActivity flow = Robolectric.buildActivity(FlowActivity.class).setup().get();
		assertEquals("该项功能仅限于联通用户使用！", text(flow, R.id.tips));
		// An account name that is not a phone number makes the screen toast and close.
		ServerAccess.number = "SnowUser";
		flow = Robolectric.buildActivity(FlowActivity.class).setup().get();
		assertEquals("请用手机账号登录!", toast());
		assertTrue(flow.isFinishing());
	}
}
