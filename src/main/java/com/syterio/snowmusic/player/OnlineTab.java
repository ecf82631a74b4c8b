/*
 * Hosts the online music screen as a tab activity. Seven child activities sit in one TabHost: five
 * of them are reached through five buttons with slide animations, and two are fallback tabs shown
 * when there is no network or when the wifi-only setting blocks mobile data. The click listener,
 * onResume and checkTab share LAST_TAB, lastButton and mTmpView, so each switch must update all
 * three together. A search box offers earlier queries from a comma-separated list kept in shared
 * preferences, and each accepted query starts OnlineSearch. init() must add all tabs before
 * checkTab() runs, because checkTab selects tabs by index.
 */
package com.syterio.snowmusic.player;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.player.http.ServerAccess;

public class OnlineTab extends TabActivity {

	private TabHost mTabHost;
	private Intent mIntent1, mIntent2, mIntent3, mIntent4, mIntent5, mIntent6,
			mIntentNO;
	private Button firstBtn, secondBtn, thirdBtn, fourthBtn, fifthBtn,
			lastButton;
	private AutoCompleteTextView onlineSearchEdt;
	private Button searchbuttonclear;

	/**
	 * A public static string that no method in this class reads or writes.
	 */
	public static String ErrorString = "";
	/**
	 * Holds the button of the tab now shown, so pressing that same button again does nothing.
	 */
	private View mTmpView;

	/**
	 * These are TabHost indices, fixed by the order in which init() adds the tabs. Index 5 holds
	 * NotNetActivity and index 6 holds NotNetErrorActivity, so TAB_NO sorts before TAB_6 even
	 * though its name suggests otherwise.
	 */
	private final int TAB_1 = 0, TAB_2 = 1, TAB_3 = 2, TAB_4 = 3, TAB_5 = 4,
			TAB_NO = 5, TAB_6 = 6;
	/**
	 * Starts at -1, which matches no tab, until checkTab or a button press sets it. The click
	 * handler compares it with a target index to choose the slide direction.
	 */
	private int LAST_TAB = -1;

	private AnimaAccess mAnimaAccess;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before the content view is set, so this call must
		// come ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_tab);
		init();
		// Created after init() but only used by the click handlers, which cannot run until
		// onCreate has returned.
		mAnimaAccess = new AnimaAccess(this);
	}

	private void init() {
		mTabHost = getTabHost();

		firstBtn = (Button) findViewById(R.id.firstBtn);
		secondBtn = (Button) findViewById(R.id.secondBtn);
		thirdBtn = (Button) findViewById(R.id.thirdBtn);
		fourthBtn = (Button) findViewById(R.id.fourthBtn);
		fifthBtn = (Button) findViewById(R.id.fifthBtn);
		firstBtn.setOnClickListener(onClickListener);
		secondBtn.setOnClickListener(onClickListener);
		thirdBtn.setOnClickListener(onClickListener);
		fourthBtn.setOnClickListener(onClickListener);
		fifthBtn.setOnClickListener(onClickListener);

		// 初始化默认的选中项为按钮组的第一个
		lastButton = firstBtn;
		firstBtn.setTextColor(getResources().getColor(R.color.white));
		// Because this starts as firstBtn, pressing the first button right after launch does
		// nothing, since its tab is already showing.
		mTmpView = firstBtn;

		mIntent1 = new Intent(this, OnLineMusicActivity.class);
		mIntent2 = new Intent(this, OnlineHotActivity.class);
		mIntent3 = new Intent(this, OnlineSpecialActivity.class);
		mIntent4 = new Intent(this, OnlinePlayerActivity.class);
		mIntent5 = new Intent(this, OnlineOrderActivity.class);
		mIntentNO = new Intent(this, NotNetActivity.class);
		mIntent6 = new Intent(this, NotNetErrorActivity.class);
		mIntent1.putExtra("mIntent1", true);
		mIntent2.putExtra("mIntent2", true);
		mIntent3.putExtra("mIntent3", true);
		mIntent4.putExtra("mIntent4", true);
		mIntent5.putExtra("mIntent5", true);
		mIntent5.putExtra("mIntentNO", true);
		mIntent6.putExtra("mIntent6", true);

		// Tabs are added in the order of the TAB_ constants. Their tags are the nID strings, and
		// TAB_6 is added last with tag 67.
		setTabIndicator("", 1, mIntent1);
		setTabIndicator("", 2, mIntent2);
		setTabIndicator("", 3, mIntent3);
		setTabIndicator("", 4, mIntent4);
		setTabIndicator("", 5, mIntent5);
		setTabIndicator("", 6, mIntentNO);
		setTabIndicator("", 67, mIntent6);
		// Shows a fallback tab at once if the network is unavailable when the screen opens.
		checkTab();
		searchbuttonclear = (Button) findViewById(R.id.searchbuttonclear);
		searchbuttonclear.setOnClickListener(onClickListener);

		onlineSearchEdt = (AutoCompleteTextView) findViewById(R.id.onlineSearchEdt);
		initAutoComplete("history", onlineSearchEdt);
		onlineSearchEdt
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// Only the search action does anything, but returning true consumes every
						// editor action, so the keyboard never gets to handle the others.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							searchbuttonclear.setFocusable(true);
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							// An empty query produces a toast and no search, so saveHistory never
							// stores an empty entry from this path.
							if (!onlineSearchEdt.getText().toString()
									.equals("")) {
								// 保存历史搜索
								saveHistory("history", onlineSearchEdt);
								Intent intent = new Intent(OnlineTab.this,
										OnlineSearch.class);
								intent.putExtra("content", onlineSearchEdt
										.getText().toString());
								startActivity(intent);

							} else {
								Toast.makeText(OnlineTab.this, "搜索内容不能为空",
										Toast.LENGTH_SHORT).show();

							}
						}
						return true;
					}
				});
		// Reloads the history on every tap, so entries saved by a search just made show up in the
		// drop-down.
		onlineSearchEdt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				initAutoComplete("history", onlineSearchEdt);
				AutoCompleteTextView view = (AutoCompleteTextView) v;
				view.showDropDown();

			}
		});

	}

	@Override
	protected void onResume() {
		// Coming back from the wifi-only blocked tab: if checkTab now returns false, the network
		// is usable again, so the first tab is shown and its button is highlighted.
		if (LAST_TAB == TAB_NO) {

			if (checkTab()) {

			} else {
				mTabHost.setCurrentTab(TAB_1);
				firstBtn.setBackgroundResource(R.drawable.online_menu_bg);
				secondBtn.setBackgroundResource(R.drawable.onlinebtnbg);
				thirdBtn.setBackgroundResource(R.drawable.onlinebtnbg);
				fourthBtn.setBackgroundResource(R.drawable.onlinebtnbg);
				fifthBtn.setBackgroundResource(R.drawable.onlinebtnbg);

				LAST_TAB = TAB_1;

			}

		} else {
			// In every other case this only switches to a fallback tab if the network is down.
			// Otherwise the current tab stays as it is.
			checkTab();
		}

		// This second check repeats checkTab's no-network branch, but it also shows a toast each
		// time the activity resumes without a network.
		if (!isOpenNetwork()) {

			mTabHost.setCurrentTab(TAB_6);
			LAST_TAB = TAB_6;
			Toast.makeText(this, "无网络连接，请检查您的网络!", Toast.LENGTH_SHORT)
					.show();
		}
		super.onResume();
	}

	/**
	 * Returns true when it has switched to a fallback tab and false when the network is usable.
	 * For example, with set_wifi "yes" and no connection reported by checkNetworkConnection, it
	 * shows index 5. With set_wifi "no" and no active network, it shows index 6.
	 */
	private boolean checkTab() {

		String setWifi = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("set_wifi", "no");
		boolean connect = ServerAccess.checkNetworkConnection(this);
		if (!(connect) && setWifi.equals("yes")) {
			mTabHost.setCurrentTab(TAB_NO);
			LAST_TAB = TAB_NO;
			return true;

		} else if (!(isOpenNetwork())) {
			mTabHost.setCurrentTab(TAB_6);
			LAST_TAB = TAB_6;
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Each tab gets its own freshly inflated tab_style view as its indicator. The tab tag is the
	 * decimal form of nID.
	 */
	private void setTabIndicator(String title, int nID, Intent intent) {
		View view = LayoutInflater.from(mTabHost.getContext()).inflate(
				R.layout.tab_style, null);

		TabHost.TabSpec localTabSpec = mTabHost.newTabSpec(String.valueOf(nID))
				.setIndicator(view).setContent(intent);

		mTabHost.addTab(localTabSpec);
	}

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The search button repeats the editor's search action. It also refuses to search,
			// with a toast, when the wifi-only setting blocks the current connection.
			if (R.id.searchbuttonclear == v.getId()) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				String content = onlineSearchEdt.getText().toString();
				if (content.length() > 0) {
					String setWifi = PreferenceManager
							.getDefaultSharedPreferences(OnlineTab.this)
							.getString("set_wifi", "no");
					boolean connect = ServerAccess
							.checkNetworkConnection(OnlineTab.this);
					if (!(connect) && setWifi.equals("yes")) {

						Toast.makeText(OnlineTab.this, "请先开启wifi或关闭仅wifi联网",
								Toast.LENGTH_SHORT).show();
					} else {

						saveHistory("history", onlineSearchEdt);

						Intent intent = new Intent(OnlineTab.this,
								OnlineSearch.class);
						intent.putExtra("content", content);
						startActivity(intent);
					}

				}
			} else if (!checkTab()) {

				if (mTmpView != v) {

					int anima_time = 300;

					switch (v.getId()) {

					case R.id.firstBtn:

						// The current view starts its exit animation before the switch, and the
						// new current view starts its entry animation after it. The first and
						// fifth buttons always use fixed argument pairs.
						mTabHost.getCurrentView()
								.startAnimation(
										mAnimaAccess.moveAnimationSelf(0, 1,
												0, 0, anima_time, false));
						mTabHost.setCurrentTab(TAB_1);
						mTabHost.getCurrentView()
								.startAnimation(
										mAnimaAccess.moveAnimationSelf(-1, 0,
												0, 0, anima_time, false));

						firstBtn.setBackgroundResource(R.drawable.online_menu_bg);
						secondBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						thirdBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						fourthBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						fifthBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						LAST_TAB = TAB_1;
						lastButton.setTextColor(getResources().getColor(
								R.color.black));
						firstBtn.setTextColor(getResources().getColor(
								R.color.white));
						lastButton = firstBtn;

						break;

					case R.id.secondBtn:
						// The direction depends on where the user is coming from. For example,
						// with LAST_TAB 3 (the fourth tab), 3 > 1 takes the first branch with
						// (0,1) then (-1,0). From LAST_TAB 0 the mirrored pair (0,-1) then (1,0)
						// is used.
						if (LAST_TAB > TAB_2) {
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(0,
													1, 0, 0, anima_time, false));
							mTabHost.setCurrentTab(TAB_2);
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(-1,
													0, 0, 0, anima_time, false));

						} else {
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(0,
													-1, 0, 0, anima_time, false));
							mTabHost.setCurrentTab(TAB_2);
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(1, 0,
													0, 0, anima_time, false));

						}
						// Only the chosen button gets the selected background. The previous
						// button's text goes back to black before the new one turns white, and
						// that order keeps a single highlighted label.
						firstBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						secondBtn
								.setBackgroundResource(R.drawable.online_menu_bg);
						thirdBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						fourthBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						fifthBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						LAST_TAB = TAB_2;
						lastButton.setTextColor(getResources().getColor(
								R.color.black));
						secondBtn.setTextColor(getResources().getColor(
								R.color.white));
						lastButton = secondBtn;

						break;

					case R.id.thirdBtn:

						if (LAST_TAB > TAB_3) {
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(0,
													1, 0, 0, anima_time, false));
							mTabHost.setCurrentTab(TAB_3);
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(-1,
													0, 0, 0, anima_time, false));

						} else {
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(0,
													-1, 0, 0, anima_time, false));
							mTabHost.setCurrentTab(TAB_3);
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(1, 0,
													0, 0, anima_time, false));

						}
						firstBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						secondBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						thirdBtn.setBackgroundResource(R.drawable.online_menu_bg);
						fourthBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						fifthBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						LAST_TAB = TAB_3;
						lastButton.setTextColor(getResources().getColor(
								R.color.black));
						thirdBtn.setTextColor(getResources().getColor(
								R.color.white));
						lastButton = thirdBtn;
						break;
					case R.id.fourthBtn:

						if (LAST_TAB > TAB_4) {
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(0,
													1, 0, 0, anima_time, false));
							mTabHost.setCurrentTab(TAB_4);
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(-1,
													0, 0, 0, anima_time, false));

						} else {
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(0,
													-1, 0, 0, anima_time, false));
							mTabHost.setCurrentTab(TAB_4);
							mTabHost.getCurrentView()
									.startAnimation(
											mAnimaAccess.moveAnimationSelf(1, 0,
													0, 0, anima_time, false));

						}
						firstBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						secondBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						thirdBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						fourthBtn
								.setBackgroundResource(R.drawable.online_menu_bg);
						fifthBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						LAST_TAB = TAB_4;
						lastButton.setTextColor(getResources().getColor(
								R.color.black));
						fourthBtn.setTextColor(getResources().getColor(
								R.color.white));
						lastButton = fourthBtn;
						break;
					case R.id.fifthBtn:
						mTabHost.getCurrentView()
								.startAnimation(
										mAnimaAccess.moveAnimationSelf(0, -1,
												0, 0, anima_time, false));
						mTabHost.setCurrentTab(TAB_5);
						mTabHost.getCurrentView()
								.startAnimation(
										mAnimaAccess.moveAnimationSelf(1, 0, 0,
												0, anima_time, false));

						firstBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						secondBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						thirdBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						fourthBtn.setBackgroundResource(R.drawable.onlinebtnbg);
						fifthBtn.setBackgroundResource(R.drawable.online_menu_bg);
						LAST_TAB = TAB_5;
						lastButton.setTextColor(getResources().getColor(
								R.color.black));
						fifthBtn.setTextColor(getResources().getColor(
								R.color.white));
						lastButton = fifthBtn;

						break;
					}

					// Recorded only after a real switch, so a second press on the same button is
					// ignored.
					mTmpView = v;

				}
			}

		}
	};

	/**
	 * Returns false when there is no active network at all. Otherwise it reports whether that
	 * network is available.
	 */
	public boolean isOpenNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isAvailable();
		}

		return false;
	}

	private void initAutoComplete(String field,
			AutoCompleteTextView autoCompleteEdt) {
		// This uses the same preferences file as saveHistory().
		SharedPreferences sp = getSharedPreferences("network_url", MODE_PRIVATE);
		// Reads the key "history" no matter what field is passed. String.split drops trailing
		// empty parts, so "rock,jazz," gives two entries, while an empty string gives one empty
		// entry.
		String longhistory = sp.getString("history", "");
		String[] hisArrays = longhistory.split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item, hisArrays);
		// New queries are put at the front by saveHistory, so keeping the first 50 keeps the 50
		// most recent. The adapter built above is replaced in this case.
		if (hisArrays.length > 50) {
			String[] newArrays = new String[50];
			System.arraycopy(hisArrays, 0, newArrays, 0, 50);
			adapter = new ArrayAdapter<String>(this,
					R.layout.online_user_list_item, newArrays);
		}
		// 适配器
		autoCompleteEdt.setAdapter(adapter);
		// 下拉框高度
		autoCompleteEdt.setDropDownHeight(250);
		// 设置开始输入多少字符时提示，默认值为2
		autoCompleteEdt.setThreshold(1);

		// Opens the drop-down whenever the box gets focus, without waiting for the one-character
		// threshold.
		autoCompleteEdt.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView view = (AutoCompleteTextView) v;
				if (hasFocus) {
					view.showDropDown();
				}
			}
		});
	}

	// 保存历史搜索
	private void saveHistory(String field, AutoCompleteTextView autoCompleteEdt) {
		String text = autoCompleteEdt.getText().toString();

		SharedPreferences sp = getSharedPreferences("network_url", MODE_PRIVATE);

		// Reads the key named by field but always writes the key "history", which is the key
		// initAutoComplete reads.
		String longhistory = sp.getString(field, "");
		// The leading comma makes every stored entry look like ",entry,". For example, stored
		// "rock,jazz," becomes ",rock,jazz,", which contains ",jazz,", so jazz is not added a
		// second time. A query that itself contains a comma is split into several entries when the
		// list is read back.
		if (!("," + longhistory).contains("," + text + ",")) {

			StringBuilder sb = new StringBuilder(longhistory);
			// Putting the query at the front keeps the list newest first. commit() writes it
			// synchronously before the search activity starts.
			sb.insert(0, text + ",");
			sp.edit().putString("history", sb.toString()).commit();

		}

	}

}
