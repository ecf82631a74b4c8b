/*
 * Hosts the "my music" tab page: a list of song menus, with a header for local, downloaded, liked
 * and collected songs, plus controls for the wifi-only setting, login and settings. On start it
 * restores the saved user into the static fields of ServerAccess, syncs collected songs from the
 * server, checks for a newer app version and may query flow-package status by phone number. Its
 * click handlers open sub-pages through the parent MyTabHost using indices 0 to 3. The static
 * menu_name and musicName fields, and MusicMenuContentActivity.name, carry the chosen menu to
 * those pages. onResume refreshes counts, login text and the wifi button. When
 * GlobalValue.bNewGroup is set, it also rebuilds the menu list.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.MediaUtil;
import com.syterio.snowmusic.player.utils.TabHostAnim;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NativeMusicManageActivity extends Activity {

	/**
	 * Last value read from the "set_wifi" preference. "yes" means wifi-only networking is on.
	 */
	private String mWifiString;
	private RelativeLayout nativeMusicLayout, downLoadLayout, myLikeMusicLayout,
			myCollectSingleLayout;
	/**
	 * mNativeMusicManage is inflated once in init and added as the ListView header, so its child
	 * views are found through it rather than through findViewById on the activity.
	 */
	private View mMoreView, mNativeMusicManage;
	private TextView countTxt, collect;
	private MediaUtil mediaUtil;
	private List<Mp3Info> mp3Infos;
	private ListView musicMenu;
	private Button setButton;
	private ImageView user_headImgView;
	private TextView user_headTxt;
	private Button wifiBtn;
	/**
	 * Static so other activities can read which song menu was chosen for editing (menu_name) or
	 * opening (musicName).
	 */
	public static String menu_name = "", activityName = "", musicName = "";
	private SharedPreferences spf;
	/**
	 * Manage-mode flag read by MyAdapter.getView. When true, each row shows its edit/remove layout
	 * instead of the arrow image.
	 */
	private boolean mSetManageLayView;
	private ServerAccess serverAccess;
	private Button manageBtn;
	/**
	 * Filled on a background thread by getAppMark and read afterwards in onProgressUpdate on the
	 * UI thread.
	 */
	HashMap<String, Object> mAppMap;
	final int SINGLE_DIALOG = 275;
	private MyAdapter mAdapter;
	private List<HashMap<String, Object>> arrayList;
	private String nickName = "";
	private String uid;
	private String code;

	/**
	 * 切换仅wifi联网设置
	 */
	private View.OnClickListener onWifiClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The stored value toggles: "yes" becomes "no" and anything else becomes "yes". The
			// button drawable and toast are updated to match the new value.
			mWifiString = spf.getString("set_wifi", "");
			boolean showWarnning = true;
			if (mWifiString.endsWith("yes")) {
				showWarnning = false;
			}
			if (showWarnning == false) {
				SharedPreferences.Editor edit = spf.edit();
				edit.putString("set_wifi", "no");
				edit.commit();
				wifiBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_mymusic_setting_wifi_n));
				Toast.makeText(NativeMusicManageActivity.this,
						"已关闭仅wifi联网", Toast.LENGTH_SHORT).show();
			}
			if (showWarnning == true) {
				SharedPreferences.Editor edit = spf.edit();
				edit.putString("set_wifi", "yes");
				edit.commit();
				wifiBtn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_mymusic_setting_wifi_s));
				Toast.makeText(NativeMusicManageActivity.this,
						"开启仅wifi联网, 全面保护流量!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 用户登录或注销的事件 （未登录时到登录界面，登录后到注销界面）
	 */
	private View.OnClickListener loginOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Blocks login when there is no connection and wifi-only mode is on. Otherwise it
			// routes by ServerAccess.code: any value but "1" opens the login page, and "1" opens
			// the logout page.
			String wifi = PreferenceManager.getDefaultSharedPreferences(
					NativeMusicManageActivity.this).getString("set_wifi", "no");
			boolean connected = ServerAccess
					.checkNetworkConnection(NativeMusicManageActivity.this);
			if (!connected && wifi.equals("yes")) {
				Toast.makeText(NativeMusicManageActivity.this, "请先开启wifi或关闭仅wifi联网",
						Toast.LENGTH_SHORT).show();
			} else {
				if (!ServerAccess.code.equals("1")) {
					Intent intent = new Intent(NativeMusicManageActivity.this,
							LoginActivity.class);
					startActivity(intent);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				} else {
					Intent intent = new Intent(NativeMusicManageActivity.this,
							LoginOutActivity.class);
					startActivity(intent);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init must run before the version check and the flow query, because both rely on spf and
		// on the views it sets up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.native_music_manage_list);
		// 初始化
		init();
		getAppMark(0);
		// 获取运营商流量信息
		if (spf.getString("flow", "no").equals("yes")) {
			String phone = getNativePhoneNumber();
			search(phone);
		}
	}

	@Override
	protected void onResume() {
		// arrowscountTxt lives in the list header, so it is looked up through mNativeMusicManage.
		collect = (TextView) mNativeMusicManage
				.findViewById(R.id.arrowscountTxt);

		// 判断当前登录状态
		if (user_headTxt != null) {
			// A positive ServerAccess.uid is treated as logged in. In that case the collected
			// count comes from the local table that writeConllect fills.
			if (ServerAccess.uid > 0) {
				// 显示昵称
				user_headTxt.setText(ServerAccess.nickname);

				// 显示已收藏数目
				DatabaseUtil databaseUtil = new DatabaseUtil(this);
				collect.setText("共" + databaseUtil.getConllectSize() + "首歌曲");
			} else {
				collect.setText("共0首歌曲");
				// 显示登录
				user_headTxt.setText("点击登录/注册");
				// 设置头部登录监听
				user_headTxt.setOnClickListener(loginOnClickListener);
			}
		}
		// Re-syncs the wifi button with the preference, because another page may have changed it
		// while this one was paused.
		if (spf.getString("set_wifi", "no").endsWith("yes")) {
			wifiBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_mymusic_setting_wifi_s));
		} else {
			wifiBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_mymusic_setting_wifi_n));
		}
		// bNewGroup is a one-shot flag set elsewhere. It is cleared after the rebuild so the menu
		// is only re-queried once per change.
		if (GlobalValue.bNewGroup) {
			setMenuList();
			mAdapter.notifyDataSetChanged();
			GlobalValue.bNewGroup = false;
		}
		countTxt = (TextView) mNativeMusicManage.findViewById(R.id.countTxt);
		// Recomputed on every resume so newly downloaded or scanned songs show up in the count.
		countTxt.setText("共" + getMusicCount() + "首歌曲");
		super.onResume();
	}

	/**
	 * 初始化
	 */
	public void init() {
		spf = PreferenceManager.getDefaultSharedPreferences(this);

		// Dividers are removed, and the header and footer are added before setMenuList calls
		// setAdapter.
		musicMenu = (ListView) findViewById(R.id.songMenuList);
		musicMenu.setDivider(null);
		mMoreView = LayoutInflater.from(this).inflate(R.layout.song_menu_add,
				null);
		mNativeMusicManage = LayoutInflater.from(this).inflate(
				R.layout.native_music_manage,
				null);
		nativeMusicLayout = (RelativeLayout) mNativeMusicManage
				.findViewById(R.id.native_music_layout);
		
		mediaUtil = new MediaUtil();
		// Scans device audio through MediaUtil when the page is created.
		mp3Infos = mediaUtil.getMp3Infos(this);
		countTxt = (TextView) mNativeMusicManage.findViewById(R.id.countTxt);
		countTxt.setText("共" + getMusicCount() + "首歌曲");
		downLoadLayout = (RelativeLayout) mNativeMusicManage
				.findViewById(R.id.downLoadLayout);
		myLikeMusicLayout = (RelativeLayout) mNativeMusicManage
				.findViewById(R.id.myLikeMusic);
		myCollectSingleLayout = (RelativeLayout) mNativeMusicManage
				.findViewById(R.id.myCollectSingleLayout);
		musicMenu.addHeaderView(mNativeMusicManage);

		musicMenu.addFooterView(mMoreView);

		// 点击管理
		manageBtn = (Button) mNativeMusicManage.findViewById(R.id.manageBtn);

		setButton = (Button) findViewById(R.id.setBtn);
		user_headImgView = (ImageView) findViewById(R.id.user_headImgView);
		user_headTxt = (TextView) findViewById(R.id.user_headTxt);
		wifiBtn = (Button) findViewById(R.id.wifiBtn);
		user_headImgView.setOnClickListener(loginOnClickListener);

		mWifiString = spf.getString("set_wifi", "");
		if (mWifiString.equals("yes")) {
			wifiBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_mymusic_setting_wifi_s));
		}
		wifiBtn.setOnClickListener(onWifiClickListener);
		HashMap<String, Object> user_map = new HashMap<String, Object>();
		DatabaseUtil databaseUtil = new DatabaseUtil(this);
		// A non-empty user row from the local database restores the login state into ServerAccess
		// statics. Every key read here ("nickname", "uid", "oos", "code", "number") is expected in
		// that row.
		user_map = databaseUtil.getUser();

		if (user_map.size() != 0) {
			nickName = user_map.get("nickname").toString();
			uid = user_map.get("uid").toString();
			ServerAccess.loginType = Integer.parseInt(user_map.get("oos").toString());
			ServerAccess.uid = Long.parseLong(uid);
			ServerAccess.code = user_map.get("code").toString();
			ServerAccess.number = user_map.get("number").toString();
			ServerAccess.nickname = nickName;
		}

		// Once a uid is restored, the collected-song table is refreshed from the server in the
		// background.
		if (ServerAccess.uid > 0) {
			writeConllect(ServerAccess.uid);
		}

		// The header shows the nickname only when one was restored and the "code" preference is
		// "1". Otherwise it shows the login prompt.
		code = spf.getString("code", "");
		// 登录状态
		// 判断昵称是否存在或者 code 是否为1
		if (!nickName.equals("") && code.equals("1")) {
			// 用户昵称
			user_headTxt.setText(nickName);
		} else {
			user_headTxt.setText("点击登录/注册");

		}
		setMenuList();
		setOnClickListener();
		// 判断snowCache中是否有缓存文件夹, 如果有则删除, 该步骤只执行一次
		try {
			// The "First" preference gates a one-time removal of the SnowMusic/Cache folder on
			// external storage. It is set to "no" after that, so later launches skip the removal.
			String ptype = spf.getString("First", "yes");
			if (ptype.equals("yes")) {
				// 删除Cache文件夹
				DeleteFile(new File(GlobalValue.getSDcardPath() + "/SnowMusic"
						+ "/Cache"));

				SharedPreferences.Editor edit = spf.edit();
				edit.putString("First", "no");
				edit.commit();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 删除文件
	 * 
	 * @param file
	 */
	public void DeleteFile(File file) {
		// Deletes depth-first, children before their directory, since File.delete does not remove
		// a non-empty directory. An unlistable or empty directory is deleted directly.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File childFile[] = file.listFiles();
				if (childFile == null || childFile.length == 0) {
					file.delete();
					return;
				}
				for (File f : childFile) {
					DeleteFile(f);
				}
				file.delete();
			}
		}
	}

	/**
	 * 点击事件
	 */
	public void setOnClickListener() {
		// The footer starts a new song menu. Clearing musicMap and menu_name makes
		// NewSongMenuActivity open in create mode rather than edit mode.
		mMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ServerAccess.musicMap.clear();
				menu_name = "";
				Intent intent = new Intent(NativeMusicManageActivity.this,
						NewSongMenuActivity.class);
				startActivity(intent);
				ServerAccess.AddOneMusicToMenu = false;
			}
		});
		// Opens tab page 0 inside the parent MyTabHost. The downloads entry uses index 1.
		nativeMusicLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((MyTabHost) getParent()).createInActivity(0, null);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
			}
		});

		downLoadLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((MyTabHost) getParent()).createInActivity(1, null);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
			}
		});

		// 已收藏的单曲
		myCollectSingleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String wifi = PreferenceManager.getDefaultSharedPreferences(
						NativeMusicManageActivity.this).getString("set_wifi",
						"no");
				boolean connected = ServerAccess
						.checkNetworkConnection(NativeMusicManageActivity.this);
				// Same wifi-only gate as login. Past it, a logged-in user goes to page 2 if a
				// network is available, or to the no-network page if not, and a logged-out user
				// goes to login.
				if (!connected && wifi.equals("yes")) {
					Toast.makeText(NativeMusicManageActivity.this,
							"请先开启wifi或关闭仅wifi联网", Toast.LENGTH_SHORT).show();
				} else {
					//已登录(uid>0)时判断网络；否则跳转登录
					if(ServerAccess.uid>0){
						if (isOpenNetwork()) {
							GlobalValue.bCollect = true;
							((MyTabHost) getParent()).createInActivity(2, null);
						} else {
							Intent intent = new Intent(
									NativeMusicManageActivity.this,
									NotNetErrorActivity.class);
							startActivity(intent);
						}
					}else{
						Intent intent = new Intent(
								NativeMusicManageActivity.this,
								LoginActivity.class);
						startActivity(intent);
					}
					
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
			}
		});

		// 点击管理
		manageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggling the flag and calling notifyDataSetChanged makes every visible row
				// re-run getView and switch between the manage buttons and the arrow.
				if (mSetManageLayView == true) {
					mSetManageLayView = false;
					// 管理
					manageBtn.setText("管理");
					mAdapter.notifyDataSetChanged();
					// 设置布局不可见
				} else {
					// 设置布局是否可见
					mSetManageLayView = true;
					// 完成
					manageBtn.setText("完成");
					mAdapter.notifyDataSetChanged();
					// 设置布局可见
				}
			}
		});

		musicMenu.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The menu name is read from the clicked row's text. It is passed both in the
				// bundle and through the static fields to page 3.
				TextView theView = (TextView) view
						.findViewById(R.id.songMenuName);
				musicName = theView.getText().toString();
				MusicMenuContentActivity.name = musicName;
				Bundle bundle = new Bundle();
				bundle.putString("name", theView.getText().toString());
				MusicMenuContentActivity.name = theView.getText().toString();
				((MyTabHost) getParent()).createInActivity(3, bundle);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
			}
		});

		myLikeMusicLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// "Liked songs" opens the same page 3 as a song menu, identified by this fixed
				// name.
				musicName = "我喜欢的歌曲";
				Bundle bundle = new Bundle();
				bundle.putString("name", "我喜欢的歌曲");
				MusicMenuContentActivity.name = musicName;
				((MyTabHost) getParent()).createInActivity(3, bundle);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
			}
		});

		// 设置
		setButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getParent().getApplicationContext(),
						setActivity.class);
				startActivity(intent);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);
			}
		});
		// 点击登录
		user_headTxt.setOnClickListener(loginOnClickListener);
	}

	public void setMenuList() {
		// The old list is cleared and a new adapter is built over a fresh database query each
		// time. onResume therefore calls notifyDataSetChanged on the newly built adapter.
		if (arrayList != null) {
			arrayList.clear();
		}
		DatabaseUtil databaseUtil = new DatabaseUtil(NativeMusicManageActivity.this);
		arrayList = databaseUtil.queryMusicMenu();
		mAdapter = new MyAdapter(this, arrayList, R.layout.song_menu_list,
				new String[] { "name" }, new int[] { R.id.songMenuName });
		musicMenu.setAdapter(mAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles results from the row buttons. RESULT_OK comes from editing, with "name" and
		// "newName", and replaces each matching row with a map holding only the new name. Result
		// code 2 comes from removing, with "breakName", and drops the matching row. Either way the
		// adapter is then refreshed.
		if (resultCode == RESULT_OK) {
			String name = data.getExtras().getString("name");
			String newName = data.getExtras().getString("newName");
			for (int i = 0; i < arrayList.size(); i++) {
				if (arrayList.get(i).get("name").equals(name)) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", newName);
					arrayList.set(i, map);
				}
			}
		}
		if (resultCode == 2) {
			String name = data.getExtras().getString("breakName");
			for (int i = 0; i < arrayList.size(); i++) {
				if (arrayList.get(i).get("name").equals(name)) {
					arrayList.remove(i);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 自定义Adapter
	 */
	private class MyAdapter extends SimpleAdapter {

		/**
		 * The same list object that setMenuList owns. getCount reads its size live, so in-place
		 * edits from onActivityResult show after a notify.
		 */
		private List<HashMap<String, Object>> mItemList;
		int count = 0;

		public MyAdapter(Context context,
				List<HashMap<String, Object>> arrayList,
				int resource, String[] strings, int[] to) {
			super(context, arrayList, resource, strings, to);
			mItemList = arrayList;
			if (arrayList == null) {
				count = 0;
			} else {
				count = arrayList.size();
			}
		}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The name is captured as final so the edit and remove listeners created for this row
			// act on this row's menu. New listeners are set on every bind because recycled views
			// may hold another row's listeners.
			final String name = (String) mItemList.get(position).get("name");
			View view = super.getView(position, convertView, parent);

			TextView nameText = (TextView) view
					.findViewById(R.id.songMenuName);
			nameText.setText(name);
			LinearLayout manageLay = (LinearLayout) view
					.findViewById(R.id.manageLay);
			ImageView imageView = (ImageView) view.findViewById(R.id.toImage);
			// 非管理状态时隐藏管理布局
			if (mSetManageLayView == false) {
				manageLay.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			}
			// 管理状态时显示管理布局
			if (mSetManageLayView == true) {
				manageLay.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
			}
			Button editBtn = (Button) view.findViewById(R.id.editBtn);
			Button removeBtn = (Button) view.findViewById(R.id.removeBtn);
			editBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NativeMusicManageActivity.this,NewSongMenuActivity.class);
					menu_name = name;
					intent.putExtra("name", menu_name);
					// Request code 1 for editing and 2 for removing. Both set the static menu_name
					// before starting, so the started page can read it.
					startActivityForResult(intent, 1);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
			});

			removeBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					menu_name = name;
					Intent intent = new Intent(NativeMusicManageActivity.this,RemoveSongMenuActivity.class);
					menu_name = name;
					intent.putExtra("name", menu_name);
					startActivityForResult(intent, 2);
					TabHostAnim.set(R.anim.right_in, R.anim.no_move);
				}
			});
			return view;
		}
	}

	/**
	 * 写入已收藏单曲
	 */
	private void writeConllect(final long uid) {
		// Runs on a background thread. A non-empty server result replaces the local collected
		// table by clearing it and then inserting each "index" for this uid. An empty or null
		// result leaves the table as it was. publishProgress passes the count to onProgressUpdate,
		// which updates the header text on the UI thread.
		new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					ServerAccess serverAccess = new ServerAccess(NativeMusicManageActivity.this);
					ArrayList<HashMap<String, Object>> arrayList = serverAccess.getConllect(uid, -1, new String[] { "index" });
					if (arrayList != null) {
						if (arrayList.size() > 0) {
							DatabaseUtil db = new DatabaseUtil(NativeMusicManageActivity.this);
							db.clearConllect();
							int count = arrayList.size();
							for (int i = 0; i < count; i++) {
								db.insertConllect(Integer.parseInt(arrayList.get(i).get("index").toString()), uid);
							}
							publishProgress(count);
						}
					}
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				TextView collect = (TextView) mNativeMusicManage.findViewById(R.id.arrowscountTxt);
				collect.setText("共" + values[0] + "首歌曲");
				super.onProgressUpdate(values);
			}
		}.execute(0);
	}

	/**
	 * 获取本地及已下载歌曲数目(去除重名)
	 * 
	 * @return
	 */
	private int getMusicCount() {
		mediaUtil = new MediaUtil();
		DatabaseUtil databaseUtil = new DatabaseUtil(NativeMusicManageActivity.this);
		// Total is local songs plus downloaded songs, minus one for each local/downloaded pair
		// whose names match. Example: 5 local and 3 downloaded, with 2 name matches, gives 8 - 2 =
		// 6.
		ArrayList<HashMap<String, Object>> array = databaseUtil.getDownload(-1, 1);
		int count = 0;
		List<HashMap<String, Object>> queryAllMusicList = databaseUtil.queryAllMusic();
		count = queryAllMusicList.size() + array.size();
		if (queryAllMusicList != null || array != null) {
			for (int i = 0; i < queryAllMusicList.size(); i++) {
				for (int j = 0; j < array.size(); j++) {
					if (queryAllMusicList.get(i).get("musicName").equals(array.get(j).get("name"))) {
						count--;
					}
				}
			}
			return count;
		}
		return count;
	}

	/**
	 * 获取手机号码
	 * 
	 * @return
	 */
	public String getNativePhoneNumber() {
		// getLine1Number can return null or an empty string when the SIM or carrier does not
		// provide the number.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String nativePhoneNumber=null;
		nativePhoneNumber = telephonyManager.getLine1Number();
		return nativePhoneNumber ;
	}
	
	/**
	 * 手机号查询
	 * 
	 * @param phone
	 */
	private void search(final String phone) {
		new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					ServerAccess sa = new ServerAccess(NativeMusicManageActivity.this);
					// The request result arrives through the handler callback. A dialog is shown
					// only when the parsed "response" is 0, "type" is 1 and "status" is 2. Parse
					// errors are printed and otherwise ignored.
					sa.searchFlow(phone, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							System.out.println(response);
							try {
								HashMap<String, Object> map = getJsonValues(response);
								int nRet = Integer.parseInt(map.get("response").toString());
								if(nRet == 0) {
									int nType = Integer.parseInt(map.get("type").toString());
									int nStatus = Integer.parseInt(map.get("status").toString());
									if(nType == 1 && nStatus == 2) {
										Integer[] integers = new Integer[1];
										integers[0] = 1;
										publishProgress(integers);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onStart() {
							super.onStart();
							System.out.println("onStart");
						}
						@Override
						public void onFinish() {
							super.onFinish();
							System.out.println("onFinish");
						}
					});
				} catch (Exception e) {
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (values[0] == 1) {
					new AlertDialog.Builder(NativeMusicManageActivity.this)
					.setTitle("联通流量包").setMessage("恭喜您成功订购联通流量包!")
					.setNegativeButton("确定", null).show();
				}
				super.onProgressUpdate(values);
			}
		}.execute(0);
	}

	/**
	 * Json转换
	 * 
	 * @param jsonString
	 * @return
	 * @throws Exception
	 */
	public HashMap<String, Object> getJsonValues(String jsonString)
			throws Exception {
		// Flattens only top-level keys, storing each value as its string form. For example,
		// {"response":0,"type":1} becomes "0" and "1", which is why callers parse them with
		// Integer.parseInt. Nested objects become their JSON text.
		JSONObject jsonObject = new JSONObject(jsonString);
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<?> it = jsonObject.keys();
		while (it.hasNext()) {
			String ikey = it.next().toString();
			String value = jsonObject.get(ikey).toString();
			map.put(ikey, value);
		}
		return map;
	}

	/**
	 * 获取当前APP信息(type:0检查新版本, 其他打开应用商店链接)
	 */
	private void getAppMark(final int type) {
		serverAccess = new ServerAccess(NativeMusicManageActivity.this);
		new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					// Only the first entry of the app info result is used. Any failure, including
					// an empty result, skips publishProgress, so the UI is left unchanged.
					ArrayList<HashMap<String, Object>> array = serverAccess
							.getAppMsg(new String[] { "version", "content",
									"appstore" });
					// 获取第一个的值
					mAppMap = array.get(0);
					publishProgress(0);
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (type == 0) {
					String ver = mAppMap.get("version").toString();
					if (ver.length() > 3) {
						String last = ver.substring(3, ver.length()).replaceAll(
								"\\.", "");
						ver = ver.substring(0, 3) + last;
					}
					float version = Float.parseFloat(ver);

					if (1.2f < version) {
						TextView nativeNew = (TextView) findViewById(R.id.native_music_new);
						nativeNew.setVisibility(View.VISIBLE);
					}
				} else {
					// Any type other than 0 opens the "appstore" value as a view intent.
					// FLAG_ACTIVITY_NEW_TASK is added along with it.
					Uri uri = Uri.parse(mAppMap.get("appstore").toString());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				super.onProgressUpdate(values);
			}
		}.execute(0);
	}

	public boolean isOpenNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		// Reports true only when there is an active network and it is available. With no active
		// network it returns false.
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isAvailable();
		}
		return false;
	}
	
	protected Runnable runnable = new Runnable(){
		@Override
		public void run() {
		}
	};
}
