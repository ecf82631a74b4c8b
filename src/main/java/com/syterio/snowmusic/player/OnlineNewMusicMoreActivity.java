/*
 * Lists the newest songs in an XListView that loads further pages when pulled up. A worker thread
 * fetches page mPage through getListNewMusicMore and posts UPDATE_DATA or LOAD_FAIL. handler then
 * appends the rows or shows a toast, and in both cases onLoad resets the list's header and footer.
 * Tapping a row hands the whole list and the position to the player through static fields. The
 * adapter's MoreInterface callbacks queue downloads, and they toggle collection in the local
 * database and on the server; delRunnable gets its arguments through the index and bHave fields.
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

public class OnlineNewMusicMoreActivity extends Activity implements XListView.IXListViewListener {

	private ServerAccess serverAccess;
	private ArrayList<HashMap<String, Object>> mTmpList;
	private ArrayList<HashMap<String, Object>> mMusicList;
	private OnlineListAdapter mAdapter;
	private ImageButton breakBtn;
	private RelativeLayout headView;
	private TextView headText;
	private ProgressDialog pd;
	private LoadMask mLoadMask;
	private Handler mHandler;
	private XListView listView;
	private View imageView;
	private Thread accThread;
	private final int UPDATE_DATA = 0;
	private final int LOAD_FAIL = 1;
	/**
	 * Page requested by the worker. It starts at 0, goes up in onLoadMore and goes down again when
	 * a load fails.
	 */
	private int mPage = 0;
	
	/**
	 * Created at the end of onCreate. Only the collection callback uses it.
	 */
	DatabaseUtil mDb;
	/**
	 * index and bHave are set on the UI thread just before delRunnable is started, and that thread
	 * reads them.
	 */
	private int index;
	private boolean bHave;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.online_more_music);
		init();
		setListView();
		initGlobalValue();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
		
		mDb = new DatabaseUtil(this); 
	}
	
	private void init() {		
		mHandler = new Handler(); 
		serverAccess = new ServerAccess(this);
		listView = (XListView) findViewById(R.id.online_hot_listView);		
		// Enables the pull-up footer. With this activity as the listener, pulling it up calls
		// onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		imageView = LayoutInflater.from(this).inflate(R.layout.image_view, null);
		// A touch anywhere on the list collapses the adapter's expanded row. The listener returns
		// false, so scrolling and clicks still go through.
		listView.setOnTouchListener(listTouch);
		headView = (RelativeLayout) this.findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		headText.setText("最新单曲");
		breakBtn.setOnClickListener(onClickListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(OnlineNewMusicMoreActivity.this, MusicPlayerActivity.class);
				if (mMusicList != null) {
					// These static fields are set before startActivity so that the player finds
					// them when it starts. The player gets a reference to this same list, not a
					// copy.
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
		String [] keys = { "name", "singer", "listener"};
		// The three text keys are listed in the same order as the three view ids. icon_url goes
		// with the face view, and icon_music_default is passed alongside.
		mAdapter = new OnlineListAdapter(this, mMusicList, new int [] {R.id.special_name, R.id.playerName,R.id.countTxt}, keys, new String[] {"icon_url"}, 
			    new int [] {R.id.face}, R.drawable.icon_music_default, R.layout.online_hot_list);
		// Registers the download and collect callbacks that the adapter's row menu calls.
		mAdapter.addInterfaceOnMore(mMoreInterface);
		listView.setAdapter(mAdapter);
	}
	
	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("more_new_music", "http://www.app-server.example/mobile_api/new_music_list.php");
	}
	
	private void sendMessage(int id) {
		Message msg = new Message();
		msg.what = id;
		handler.sendMessage(msg);
	}
	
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
				Toast.makeText(OnlineNewMusicMoreActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * An empty page means there is nothing more to load. The footer hint is shown as a toast and
	 * mMusicList stays as it is.
	 */
	private void updateArrayList() {
		
		if (mTmpList.size() != 0) {
			int m = mTmpList.size();
			for (int i = 0; i < m; i++) {
				mMusicList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
			mAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(OnlineNewMusicMoreActivity.this, R.string.xlistview_footer_hint_no, Toast.LENGTH_LONG).show();
		}
				
	}
	
	/**
	 * Both stop calls are made because either a refresh or a load-more may be in progress. The
	 * time label is set to the current time as yyyy-MM-dd HH:mm:ss.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
	
	@Override
	public void onLoadMore() {
		// After a one-second delay the page number is advanced before the request. The initial
		// load fetches page 0 and each pull-up then asks for 1, 2 and so on. The footer resets
		// when the page arrives or fails.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// mPage is raised on the UI thread before the worker starts, so the worker reads
				// the new value.
				mPage++;
				accThread = new Thread(runnable);
				accThread.start();
			}
		}, 1000);

	}
	
	protected Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// These keys include index, which the download and collect callbacks read back
				// from each row.
				String[] keys = { "name", "singer", "icon_url", "index", "code", "music_file", "artist_id", "listener", "lan"};
				mTmpList = new ArrayList<HashMap<String, Object>>();
				mTmpList = serverAccess.getListNewMusicMore(keys, mPage);
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
			
		}

	};
	
	private View.OnTouchListener listTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mAdapter.hideMore();	
			return false;
		}
		
	};
	
	private MoreInterface mMoreInterface = new MoreInterface() {

		@Override
		public void OnClickDownload(int position) {
			HashMap<String, Object> map = mMusicList.get(position);
			DatabaseUtil db = new DatabaseUtil(OnlineNewMusicMoreActivity.this);
			// The row's index is parsed as an int. A download that the database already records is
			// not queued a second time.
			if (db.haveDownload(Integer.parseInt(map.get("index").toString()))) {
				
				Toast.makeText(OnlineNewMusicMoreActivity.this, "已存在该下载!", Toast.LENGTH_LONG).show();
			} else {
				
				GlobalValue.g_DownloadManager.addDownload(map);
				Toast.makeText(OnlineNewMusicMoreActivity.this, "已加入下载!", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void OnClickConllect(int position, Boolean have) {
			
			// A uid above 0 counts as logged in. Otherwise the login screen opens and nothing is
			// changed.
			if (ServerAccess.uid > 0) {
				
				int index = Integer.parseInt(mMusicList.get(position).get("index").toString());
				OnlineNewMusicMoreActivity.this.index = index;
				OnlineNewMusicMoreActivity.this.bHave = have;
				// have false means the song is not yet collected, so it is inserted. The local
				// database changes first, the server call runs on its own thread, and the toast
				// shows without waiting for that call.
				if (!have) {
					mDb.insertConllect(index, ServerAccess.uid);
					Thread t = new Thread(delRunnable);
					t.start();
					Toast.makeText(OnlineNewMusicMoreActivity.this, "收藏成功!", Toast.LENGTH_LONG).show();
				} else {
					mDb.deleteConllect(index);
					Thread t = new Thread(delRunnable);
					t.start();
					Toast.makeText(OnlineNewMusicMoreActivity.this, "已删除收藏!", Toast.LENGTH_LONG).show();
				}
			} else {
				
				Intent intent = new Intent(OnlineNewMusicMoreActivity.this, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}
	};
	
	protected Runnable delRunnable = new Runnable() {

		@Override
		public void run() {
			try {				
				// The same flag chooses the server call: true removes the song from the collection
				// and false adds it. Any exception is caught and dropped, so the local change
				// stays as it is.
				if (bHave) {
					serverAccess.delToConllect(index, ServerAccess.uid);
				} else {
					serverAccess.addToConllect(index, ServerAccess.uid);
				}
			} catch (Exception e) {				
			}			
		}

	};
	
}
