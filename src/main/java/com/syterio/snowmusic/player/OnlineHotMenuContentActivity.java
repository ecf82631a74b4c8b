/*
 * Lists the songs of one hot menu, one page at a time. onCreate starts a worker thread that
 * fetches page mPage into mTmpList and then posts UPDATE_DATA or LOAD_FAIL to handler. On the main
 * thread, handler appends the rows to mMusicList, refreshes the adapter and closes the list's
 * indicators. Each pull-up raises mPage after one second and runs the same worker again. Tapping a
 * row hands the list and the position to the player screen through static fields. A row's
 * more-menu queues a download, or toggles a collection entry locally and then on the server on a
 * separate thread.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.ListView.XListView;
import com.syterio.snowmusic.adapter.OnlineListAdapter;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.interfaces.MoreInterface;
import com.syterio.snowmusic.player.utils.LoadMask;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows the songs of one hot menu. The title comes from the "music" extra and every page is
 * fetched with the "index" extra, so the starting intent must carry both; without "music" init
 * throws, and without "index" the fetch fails and posts LOAD_FAIL.
 */
public class OnlineHotMenuContentActivity extends Activity implements
		XListView.IXListViewListener {
	/**
	 * Message codes sent by sendMessage and switched on in handler; each fetch ends by posting one
	 * of them.
	 */
	private final int UPDATE_DATA = 0x00;
	private final int LOAD_FAIL = 0x01;

	private ServerAccess serverAccess;

	/**
	 * mMusicList backs the adapter and only grows on the main thread; mTmpList carries one fetched
	 * page from the worker to handler and is cleared and nulled once appended.
	 */
	private ArrayList<HashMap<String, Object>> mMusicList, mTmpList;

	private XListView listView;

	private ImageButton breakBtn;

	private RelativeLayout headView;

	private TextView headText;

	/**
	 * Zero-based page number read by each fetch. Every pull-up adds one, so after two pull-ups the
	 * request asks for page 2; a page that fails is stepped back.
	 */
	private int mPage = 0;

	private OnlineListAdapter mAdapter;
	private LoadMask mLoadMask;

	private Thread accThread;

	private Handler mHandler;

	private View lineLay;
	/**
	 * Package-private, and assigned only at the end of onCreate, after the first fetch thread has
	 * already started.
	 */
	DatabaseUtil mDb;

	/**
	 * Song id and prior collected state of the latest collection tap, kept in fields so that
	 * delRunnable can read them on its own thread.
	 */
	private int index;

	private boolean bHave;

	/**
	 * Hides any open row more-menu on every touch, and returns false so the list still scrolls and
	 * gets item clicks.
	 */
	private View.OnTouchListener listTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mAdapter.hideMore();
			return false;
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.breakBtn:
				finish();
				overridePendingTransition(R.anim.no_move, R.anim.right_out);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Callbacks the adapter fires from a row's more-menu, each given the row position in
	 * mMusicList.
	 */
	private MoreInterface mMoreInterface = new MoreInterface() {

		@Override
		public void OnClickDownload(int position) {
			HashMap<String , Object> tmpHashMap = mMusicList.get(position);
			if ( tmpHashMap != null ) {
				DatabaseUtil tmpDatabaseUtil = new DatabaseUtil(
						OnlineHotMenuContentActivity.this);
				// The row's "index" value is parsed as an int song id; a download is queued only
				// if the database reports none for that id.
				if (tmpDatabaseUtil.haveDownload(Integer.parseInt(tmpHashMap
						.get("index").toString()))) {
					Toast.makeText(OnlineHotMenuContentActivity.this, "已存在该下载!",
							Toast.LENGTH_LONG).show();
				} else {
					GlobalValue.g_DownloadManager.addDownload(tmpHashMap);
					Toast.makeText(OnlineHotMenuContentActivity.this, "已加入下载!",
							Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void OnClickConllect(int position, Boolean have) {
			// A uid above zero counts as logged in; otherwise only the login screen opens and
			// nothing is changed.
			if (ServerAccess.uid > 0) {
				int index = Integer.parseInt(mMusicList.get(position)
						.get("index").toString());
				OnlineHotMenuContentActivity.this.index = index;
				OnlineHotMenuContentActivity.this.bHave = have;
				// have is the row's current state: false means not yet collected, so it is
				// inserted locally, and true means it is removed; the server call then follows on
				// delRunnable's thread either way.
				if (!have) {
					mDb.insertConllect(index, ServerAccess.uid);
					Thread tmp = new Thread(delRunnable);
					tmp.start();
					Toast.makeText(OnlineHotMenuContentActivity.this, "收藏成功!",
							Toast.LENGTH_LONG).show();
				} else {
					mDb.deleteConllect(index);
					Thread tmp = new Thread(delRunnable);
					tmp.start();
					Toast.makeText(OnlineHotMenuContentActivity.this,
							"已删除收藏!", Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(OnlineHotMenuContentActivity.this,
						LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}

	};

	/**
	 * Mirrors the local change on the server: bHave true deletes and false adds. Any exception is
	 * dropped, with nothing reported or retried.
	 */
	protected Runnable delRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (bHave) {
					serverAccess.delToConllect(index, ServerAccess.uid);
				} else {
					serverAccess.addToConllect(index, ServerAccess.uid);
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.online_special_content);
		// init has to run before setListView, which puts the adapter on the listView that init
		// finds.
		init();
		initGlobalValue();
		setListView();
		mLoadMask = new LoadMask(this);
		// The mask stays up until handler gets the first UPDATE_DATA or LOAD_FAIL.
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
		mDb = new DatabaseUtil(this);
	}

	public void init() {
		mHandler = new Handler();
		serverAccess = new ServerAccess(this);
		listView = (XListView) findViewById(R.id.my_collect_single_list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		headView = (RelativeLayout) findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		headText.setText(getIntent().getExtras().getString("music").toString());
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);
		listView.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// Added as a non-selectable footer, so it takes no item clicks.
		listView.addFooterView(lineLay, null, false);
		listView.setOnTouchListener(listTouch);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mMusicList != null) {
					Intent intent = new Intent(
							OnlineHotMenuContentActivity.this,
							MusicPlayerActivity.class);
					// The player reads the list and the position from static fields, so they are
					// set before startActivity; the same list object is shared, so pages appended
					// here later also show up there.
					MusicPlayerActivity.mOlineMusicList = mMusicList;
					MusicPlayer.position = position;
					MusicPlayerActivity.isOnline = true;
					MusicPlayer.MUSCI_MSG = 1;
					startActivity(intent);
					overridePendingTransition(R.anim.bottom_in,
							android.R.anim.fade_out);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only name and singer are bound to text views and icon_url to the image; the other fetched
	 * keys stay in each map for the download manager and the player.
	 */
	private void setListView() {
		mMusicList = new ArrayList<HashMap<String, Object>>();
		String[] keys = new String[] { "name", "singer" };
		mAdapter = new OnlineListAdapter(this, mMusicList, new int[] {
				R.id.musicName, R.id.playerName }, keys,
				new String[] { "icon_url" }, new int[] { R.id.face },
				R.drawable.icon_music_default,
				R.layout.online_special_content_list);
		mAdapter.addInterfaceOnMore(mMoreInterface);
		listView.setAdapter(mAdapter);
	}

	private void initGlobalValue() {
		// Registers this endpoint under the key "group_music_list" before the first fetch starts
		// in onCreate.
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("group_music_list",
				"http://www.app-server.example/mobile_api/group_music_list.php");
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and mMusicList.
	 */
	protected Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_DATA:
				mLoadMask.stopLoad();
				updateArrayList();
				onLoad();
				break;
			case LOAD_FAIL:
				// The failed page is fetched again by the next load-more.
				mPage--;
				mLoadMask.stopLoad();
				onLoad();
				Toast.makeText(OnlineHotMenuContentActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	protected Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Fields asked for per song; they become the keys of each map in the returned
				// page.
				String[] keys = new String[] { "name", "singer", "index",
						"music_file", "icon_url", "code", "lan", "listener" };
				mTmpList = new ArrayList<HashMap<String, Object>>();
				String menuIndex = getIntent().getExtras().getString("index")
						.toString();
				// The result reaches the main thread through this field, and the message is sent
				// only after it is assigned. If the request throws, LOAD_FAIL is sent instead.
				mTmpList = serverAccess.getHotListContent(menuIndex, keys, mPage);
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};

	/**
	 * 把新取到的数据追加到列表
	 */
	private void updateArrayList() {
		// An empty page means there are no more songs: nothing is appended, a no-more hint is
		// toasted and mTmpList is left as it is. The adapter is notified in both cases.
		if (mTmpList.size() != 0) {
			int count = mTmpList.size();
			for (int i = 0; i < count; i++) {
				mMusicList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
		} else {
			Toast.makeText(this, R.string.xlistview_footer_hint_no,
					Toast.LENGTH_LONG).show();
		}
		mAdapter.notifyDataSetChanged();
	}

	private void onLoad() {
		// Closes both the pull-down and pull-up indicators and stamps the current time as
		// yyyy-MM-dd HH:mm:ss.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
	}

	// 上拉加载
	@Override
	public void onLoadMore() {
		// Waits one second on the main thread, then raises mPage before starting the worker so the
		// worker reads the new page. The footer closes when the page arrives or fails.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPage++;
				accThread = new Thread(runnable);
				accThread.start();
			}
		}, 1000);
	}
}
