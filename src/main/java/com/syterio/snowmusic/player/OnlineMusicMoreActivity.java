/*
 * Shows the recommended-songs list one page at a time, under a fixed header title. onCreate starts
 * a worker thread that requests page mPage through getListMusicMore into mTmpList, then posts
 * UPDATE_DATA or LOAD_FAIL to handler. On the main thread, the rows are appended to mMusicList and
 * the list's indicators are closed. Each pull-up raises mPage after one second and reruns the
 * worker. Row taps open the player with the shared list and position. The row more-menu queues
 * downloads, or toggles a collection entry in the local database and then on the server on its own
 * thread.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.syterio.snowmusic.player.utils.TabHostAnim;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OnlineMusicMoreActivity extends Activity implements
		XListView.IXListViewListener {
	/**
	 * Message codes passed from the worker to handler; each fetch ends by posting one of them.
	 */
	private final int UPDATE_DATA = 0x00;
	private final int LOAD_FAIL = 0x01;

	private ServerAccess serverAccess;

	/**
	 * mMusicList backs the adapter and grows only on the main thread; mTmpList hands one fetched
	 * page from the worker to handler and is cleared and nulled after it is appended.
	 */
	private ArrayList<HashMap<String, Object>> mMusicList, mTmpList;

	private XListView listView;

	private ImageButton breakBtn;

	private RelativeLayout headView;

	private TextView headText;

	private View imageView;

	/**
	 * Zero-based page number read by each fetch. After three pull-ups the request asks for page 3;
	 * a page that fails is stepped back and asked for again.
	 */
	private int mPage = 0;

	private OnlineListAdapter mAdapter;
	private LoadMask mLoadMask;

	private Thread accThread;

	private Handler mHandler;

	private ProgressDialog pd;
	DatabaseUtil mDb;

	/**
	 * Song id and prior state of the latest collection tap, stored so that delRunnable can read
	 * them on its own thread.
	 */
	private int index;

	private boolean bHave;

	/**
	 * Closes any open row more-menu on each touch; returning false lets the list keep scrolling
	 * and get clicks.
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

	private MoreInterface mMoreInterface = new MoreInterface() {

		@Override
		public void OnClickDownload(int position) {
			// The row's "index" is parsed as an int song id; a download is queued only when the
			// database has none for that id.
			HashMap<String, Object> tmpHashMap = mMusicList.get(position);
			DatabaseUtil tmpDatabaseUtil = new DatabaseUtil(
					OnlineMusicMoreActivity.this);
			if (tmpDatabaseUtil.haveDownload(Integer.parseInt(tmpHashMap.get(
					"index").toString()))) {
				Toast.makeText(OnlineMusicMoreActivity.this, "已存在该下载!",
						Toast.LENGTH_LONG).show();
			} else {
				GlobalValue.g_DownloadManager.addDownload(tmpHashMap);
				Toast.makeText(OnlineMusicMoreActivity.this, "已加入下载!",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void OnClickConllect(int position, Boolean have) {
			// A uid above zero means logged in; otherwise only the login screen opens.
			if (ServerAccess.uid > 0) {
				int index = Integer.parseInt(mMusicList.get(position)
						.get("index").toString());
				OnlineMusicMoreActivity.this.index = index;
				OnlineMusicMoreActivity.this.bHave = have;
				// have false means the song is not collected yet, so it is inserted locally; true
				// removes it. In both cases the server call runs afterwards on a new thread.
				if (!have) {
					mDb.insertConllect(index, ServerAccess.uid);
					Thread tmp = new Thread(delRunnable);
					tmp.start();
					Toast.makeText(OnlineMusicMoreActivity.this, "收藏成功!",
							Toast.LENGTH_LONG).show();
				} else {
					mDb.deleteConllect(index);
					Thread tmp = new Thread(delRunnable);
					tmp.start();
					Toast.makeText(OnlineMusicMoreActivity.this, "已删除收藏!",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(OnlineMusicMoreActivity.this,
						LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}

	};

	/**
	 * bHave true removes the song from the server collection and false adds it; exceptions are
	 * dropped without notice or retry.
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
		// Must precede setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.online_more_music);
		init();
		setListView();
		initGlobalValue();
		mLoadMask = new LoadMask(this);
		// The mask stays up until the first UPDATE_DATA or LOAD_FAIL reaches handler.
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
		mDb = new DatabaseUtil(this);
	}

	private void init() {
		mHandler = new Handler();
		serverAccess = new ServerAccess(this);
		listView = (XListView) findViewById(R.id.online_hot_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		imageView = LayoutInflater.from(this).inflate(R.layout.image_view, null);
		listView.setOnTouchListener(listTouch);
		headView = (RelativeLayout) findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		// Fixed title; this screen reads no intent extras, so the fetch depends only on mPage.
		headText.setText("单曲推荐");
		breakBtn.setOnClickListener(onClickListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mMusicList != null) {
					Intent intent = new Intent(OnlineMusicMoreActivity.this,
							MusicPlayerActivity.class);
					// The player takes the list and the position from static fields, which must be
					// set before startActivity; the list object is shared, so later pages appended
					// here reach it too.
					MusicPlayerActivity.mOlineMusicList = mMusicList;
					MusicPlayer.position = position;
					MusicPlayerActivity.isOnline = true;
					MusicPlayer.MUSCI_MSG = 1;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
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

	private void setListView() {
		mMusicList = new ArrayList<HashMap<String, Object>>();
		// listener is bound to countTxt so that each row shows that field next to the name and
		// singer; icon_url feeds the face image.
		String[] keys = new String[] { "name", "singer", "listener" };
		mAdapter = new OnlineListAdapter(this, mMusicList, new int[] {
				R.id.special_name, R.id.playerName, R.id.countTxt }, keys,
				new String[] { "icon_url" }, new int[] { R.id.face },
				R.drawable.icon_music_default, R.layout.online_hot_list);
		mAdapter.addInterfaceOnMore(mMoreInterface);
		listView.setAdapter(mAdapter);
	}

	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		// Registers this endpoint under "more_music" before the first fetch is started.
		GlobalValue
				.addUrl("more_music",
						"http://www.app-server.example/mobile_api/music_recom_list.php");
	}

	/**
	 * Built on the main thread, so handleMessage runs there and may update views and mMusicList.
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
				Toast.makeText(OnlineMusicMoreActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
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

	/**
	 * 获取网络数据
	 */
	protected Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Per-song fields asked of the server; each becomes a key in the maps of the
				// returned page.
				String[] keys = new String[] { "name", "singer", "listener",
						"icon_url", "index", "code", "lan", "music_file" };

				mTmpList = new ArrayList<HashMap<String, Object>>();
				// Assigned before the message is sent. If the request throws, LOAD_FAIL is sent
				// instead.
				mTmpList = serverAccess.getListMusicMore(keys, mPage);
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
		// The adapter is notified only when rows were added; an empty page means no more songs, so
		// it just toasts the no-more hint and leaves mTmpList in place.
		if (mTmpList.size() != 0) {
			int count = mTmpList.size();
			for (int i = 0; i < count; i++) {
				mMusicList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
			mAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this, R.string.xlistview_footer_hint_no,
					Toast.LENGTH_LONG).show();
		}
	}

	private void onLoad() {
		// Ends both the pull-down and pull-up indicators and stamps the current time as yyyy-MM-dd
		// HH:mm:ss.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
	}

	// 上拉加载
	@Override
	public void onLoadMore() {
		// After a one-second delay, mPage is raised before the worker starts so it requests the
		// next page. The footer is closed when the page arrives or fails.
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
