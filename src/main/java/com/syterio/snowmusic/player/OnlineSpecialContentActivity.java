/*
 * Lists the songs of one album, named by the "album", "index" and "singer" intent extras, and
 * fetches them from the server one page at a time. The fetch runs on a background thread that
 * fills mTmpList and then posts UPDATE_DATA or LOAD_FAIL to handler. On the main thread, handler
 * stops the load mask, appends the page to mMusicList (which the adapter shares) and resets the
 * list's loading state. onLoadMore raises mPage and starts the same runnable again. Tapping a row
 * hands the whole list and the tapped position to MusicPlayerActivity through static fields. Each
 * row's "more" actions queue a download, or toggle the collected state locally and on the server.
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

public class OnlineSpecialContentActivity extends Activity implements
		XListView.IXListViewListener {
	/**
	 * Message codes that sendMessage posts and handler switches on.
	 */
	private final int UPDATE_DATA = 0;
	private final int LOAD_FAIL = 1;
	/** 页数 */
	private int mPage = 0;
	/**
	 * Written by the fetch thread and read on the main thread by updateArrayList, after the
	 * message arrives; a new list is assigned on every fetch.
	 */
	private ArrayList<HashMap<String, Object>> mTmpList;
	private ServerAccess serverAccess;
	private RelativeLayout headView;
	private ImageButton breakBtn;
	private TextView headText;
	private XListView listView;
	/**
	 * Collects every page loaded so far; the adapter holds this same list, so notifyDataSetChanged
	 * shows each appended page.
	 */
	private ArrayList<HashMap<String, Object>> mMusicList;
	private OnlineListAdapter mAdapter;
	private Handler mHandler;
	private View lineLay;
	/** 遮罩 */
	private LoadMask mLoadMask;
	/** 线程 */
	private Thread accThread;
	DatabaseUtil mDb;
	/**
	 * Parsed from the optional "play" extra; only the value 10 changes behaviour, making a row tap
	 * finish the player activity that is already open.
	 */
	private int play = 0;
	/**
	 * bHave and index hold the most recent collect tap; OnClickConllect sets them just before
	 * starting delRunnable, which reads them on its own thread.
	 */
	private boolean bHave;
	private int index;

	/**
	 * The fetch thread starts only after setListView has created mMusicList and initGlobalValue
	 * has registered the URL; the first fetch asks for page 0.
	 */
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_special_content);
		init();
		initGlobalValue();
		setListView();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
		// The "play" extra arrives as a string, for example "10", which parses to play = 10; a
		// non-numeric value would throw NumberFormatException here.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("play") != null)
				play = Integer.parseInt(getIntent().getExtras().getString(
						"play"));
		}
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
		// The "album" extra is read without a null check, so the starting intent must supply it.
		headText.setText(getIntent().getExtras().getString("album").toString());
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);
		listView.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// The third argument, false, makes the footer line not selectable, so taps on it give no
		// item click.
		listView.addFooterView(lineLay, null, false);
		listView.setOnTouchListener(listTouch);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The player reads the rows from MusicPlayerActivity.mOlineMusicList and the start
				// row from MusicPlayer.position; this screen then finishes, so back does not
				// return here.
				if (mMusicList != null) {
					if (play == 10 && GlobalValue.musicPlayActivity != null)
						((MusicPlayerActivity) GlobalValue.musicPlayActivity)
								.finish();
					Intent intent = new Intent(OnlineSpecialContentActivity.this, MusicPlayerActivity.class);
					MusicPlayerActivity.mOlineMusicList = mMusicList;
					MusicPlayer.position = position;
					MusicPlayer.MUSCI_MSG = 1;
					startActivity(intent);
					MusicPlayerActivity.isOnline = true;
					overridePendingTransition(R.anim.bottom_in, android.R.anim.fade_out);
					finish();
				}
			}

		});
	}

	/**
	 * Any touch on the list closes an open "more" panel in the adapter; returning false lets
	 * scrolling and item clicks carry on as usual.
	 */
	private View.OnTouchListener listTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			mAdapter.hideMore();
			return false;
		}

	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.breakBtn:
				finish();
				overridePendingTransition(R.anim.no_move, R.anim.right_out);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** listView样式设置 */
	private void setListView() {
		mMusicList = new ArrayList<HashMap<String, Object>>();
		String key[] = { "name", "singer", "listener", "lan" };
		mAdapter = new OnlineListAdapter(this, mMusicList, new int[] {
				R.id.musicName, R.id.playerName, R.id.countTxt, R.id.type },
				key, new String[] { "icon_url" }, new int[] { R.id.face },
				R.drawable.icon_music_default,
				R.layout.online_special_content_list);
		mAdapter.addInterfaceOnMore(mMoreInterface);
		listView.setAdapter(mAdapter);
	}

	/** 全局变量初始化 */
	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("album_music_list",
				"http://www.music-service.example/mobile_api/album_music_list.php");
	}

	/** 接口 */
	private MoreInterface mMoreInterface = new MoreInterface() {

		@Override
		public void OnClickDownload(int position) {
			// The row's "index" value, parsed to an int, is the key checked in the download table;
			// only a song not already there has its whole row map queued with the global download
			// manager.
			HashMap<String, Object> map = mMusicList.get(position);
			DatabaseUtil db = new DatabaseUtil(OnlineSpecialContentActivity.this);
			if(db.haveDownload(Integer.parseInt(map.get("index").toString())))
				Toast.makeText(OnlineSpecialContentActivity.this, "已存在该下载!",
						Toast.LENGTH_LONG).show();
			else
			{
				GlobalValue.g_DownloadManager.addDownload(map);
				Toast.makeText(OnlineSpecialContentActivity.this, "已加入下载!",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void OnClickConllect(int position, Boolean have) {
			// A uid greater than 0 counts as logged in; otherwise the tap opens LoginActivity and
			// nothing is changed.
			if (ServerAccess.uid > 0) {
				int index = Integer.parseInt(mMusicList.get(position)
						.get("index").toString());
				OnlineSpecialContentActivity.this.index = index;
				bHave = have;
				// The local database changes at once and the toast appears right away; the server
				// call runs afterwards on its own thread.
				if (!have) {
					mDb.insertConllect(index, ServerAccess.uid);
					Thread t = new Thread(delRunnable);
					t.start();
					Toast.makeText(OnlineSpecialContentActivity.this, "收藏成功!",
							Toast.LENGTH_LONG).show();
				} else {
					mDb.deleteConllect(index);
					Thread t = new Thread(delRunnable);
					t.start();
					Toast.makeText(OnlineSpecialContentActivity.this, "已删除收藏!",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(OnlineSpecialContentActivity.this,
						LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}

	};

	/**
	 * bHave true sends a delete to the server, false sends an add. Exceptions are dropped
	 * silently, so the local change made before this thread started stays in place.
	 */
	protected Runnable delRunnable = new Runnable() {
		public void run() {
			try {
				if (bHave)
					serverAccess.delToConllect(index, ServerAccess.uid);
				else
					serverAccess.addToConllect(index, ServerAccess.uid);
			} catch (Exception e) {

			}
		}
	};

	/** 线程获取信息 */
	protected Runnable runnable = new Runnable() {
		public void run() {
			try {
				// Field names requested for each song; the adapter and the player read rows by
				// these keys.
				String str[] = { "name", "singer", "index", "music_file",
						"icon_url", "album", "lan", "code", "listener" };
				mTmpList = new ArrayList<HashMap<String, Object>>();
				String index = getIntent().getExtras().getString("index")
						.toString();
				String singer = getIntent().getExtras().getString("singer")
						.toString();
				String album = getIntent().getExtras().getString("album")
						.toString();
				// When OnlineSpecialMoreActivity starts this screen, album carries the surrounding
				// 《》 marks, and it is sent to the server in that form.
				mTmpList = serverAccess.getAlbumMusicList(str, index, singer,
						mPage, album);
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};

	/** 发送消息－Handler */
	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs there and may touch views and
	 * mMusicList.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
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
				Toast.makeText(OnlineSpecialContentActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** 增加数据 */
	private void updateArrayList() {
		// An empty page shows the "no more" hint and adds nothing. After a copy, mTmpList is set
		// to null, which is safe because the next fetch assigns a new list.
		if (mTmpList.size() != 0) {
			int n = mTmpList.size();
			for (int i = 0; i < n; i++) {
				mMusicList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
		} else
			Toast.makeText(OnlineSpecialContentActivity.this,
					R.string.xlistview_footer_hint_no, Toast.LENGTH_LONG)
					.show();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Ends both the header refresh and the footer load-more spinner, and stamps the current time
	 * as the last refresh.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
	}

	@Override
	public void onLoadMore() {
		// The page is incremented and the fetch starts after a one-second delay. The footer spinner
		// stops when the page arrives or fails.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The new thread reads mPage, so the increment must come first; the first
				// load-more moves from page 0 to page 1.
				mPage++;
				accThread = new Thread(runnable);
				accThread.start();
			}
		}, 1000);
	}
}
