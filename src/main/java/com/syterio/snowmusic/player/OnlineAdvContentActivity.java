/*
 * Shows a paged list of songs for one advert, whose id comes in the launching intent's "id" extra.
 * onCreate wires the views and adapter, shows a load mask and starts a worker thread running
 * `runnable`, which fetches page mPage into mTmpList and posts UPDATE_DATA or LOAD_FAIL to
 * `handler`; the handler, on the main thread, appends the rows to mMusicList and stops the
 * spinners. onLoadMore reruns it for the next page. Row taps pass the list to MusicPlayerActivity
 * through static fields, and the row menu queues downloads or toggles favourites, sending
 * favourite changes to the server on another thread.
 */
package com.syterio.snowmusic.player;

import android.annotation.SuppressLint;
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

public class OnlineAdvContentActivity extends Activity implements XListView.IXListViewListener {
	
	private RelativeLayout headView;
	private ImageButton breakBtn;
	private TextView headText;

	
	private Handler mHandler;
	/**
	 * Message codes posted from the worker thread to `handler`: UPDATE_DATA appends the fetched
	 * page, LOAD_FAIL rolls the page number back.
	 */
	private final int UPDATE_DATA = 0;              //更新列表消息
	private final int LOAD_FAIL = 1;
	private ServerAccess serverAccess;
	private OnlineListAdapter mAdapter;
	/**
	 * Page last fetched by the worker thread; updateArrayList copies it into mMusicList and then
	 * clears and nulls it, so each fetch must assign a fresh list before posting.
	 */
	private ArrayList<HashMap<String, Object>> mTmpList;
	/**
	 * Backing list of the adapter, grown one page at a time; the player screen is given this same
	 * list object, not a copy.
	 */
	private ArrayList<HashMap<String, Object>> mMusicList;
	private XListView listView;	 
	private View lineLay;
	private LoadMask mLoadMask;
	/**
	 * Zero-based page asked of the server; onLoadMore increments it and LOAD_FAIL decrements it.
	 */
	private int mPage = 0;
	private Thread accThread;
	/**
	 * bHave and index carry one favourite action from OnClickConllect to delRunnable's thread, so
	 * they hold only the most recent tap.
	 */
	private boolean bHave;
	private int index;
	DatabaseUtil mDb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_special_content);
		init();
		// Registers the "adv_music_list" URL before the first fetch thread is started below.
		initGlobalValue();
		setListView();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		// The first fetch asks for page 0, since mPage starts at zero.
		accThread = new Thread(runnable);
		accThread.start();
		mDb = new DatabaseUtil(this);
	}

	public void init(){
		mHandler = new Handler();		
		serverAccess = new ServerAccess(this);
		listView = (XListView)findViewById(R.id.my_collect_single_list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		headView = (RelativeLayout)findViewById(R.id.headLay);
		headText = (TextView)headView.findViewById(R.id.head_text);
		headText.setText("推荐");
		breakBtn = (ImageButton)headView.findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);
		listView.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// The footer is added as not selectable, so taps on it are not treated as item clicks.
		listView.addFooterView(lineLay, null, false);
		listView.setOnTouchListener(listTouch);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mMusicList != null){
					Intent intent = new Intent(OnlineAdvContentActivity.this,MusicPlayerActivity.class);
					MusicPlayerActivity.mOlineMusicList = mMusicList;
					// The tapped position is handed to the player as the start index in
					// mMusicList.
					MusicPlayer.position = position;
					MusicPlayerActivity.isOnline = true;
					MusicPlayer.MUSCI_MSG = 1;
					startActivity(intent);
					OnlineAdvContentActivity.this.overridePendingTransition(R.anim.bottom_in,android.R.anim.fade_out);
				}			
			}
		});		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			// The exit animation is set before the default back handling runs.
			overridePendingTransition(R.anim.no_move,R.anim.right_out);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//触摸ListView时，若有隐藏的按钮视图显示则隐藏
	private View.OnTouchListener listTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the touch unconsumed, so scrolling and item clicks still work
			// after the menu closes.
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
				overridePendingTransition(R.anim.no_move,R.anim.right_out);
				break;
			default:
				break;
			}			
		}
	};	
	
	private void setListView(){
		mMusicList = new ArrayList<HashMap<String,Object>>();
		String[] dataFrom = {"name","singer"};
		mAdapter = new OnlineListAdapter(this, mMusicList, 
				new int[]{R.id.musicName,R.id.playerName}, dataFrom,
				new String[]{"icon_url"},new int[]{R.id.face},
				R.drawable.icon_music_default,R.layout.online_special_content_list);
		mAdapter.addInterfaceOnMore(mMoreInterface);
		listView.setAdapter(mAdapter);
	}  	
	
	
	private MoreInterface mMoreInterface = new MoreInterface() {
		
		@Override
		public void OnClickDownload(int position) {		
			HashMap<String, Object> itemHashMap = mMusicList.get(position);
			DatabaseUtil db = new DatabaseUtil(OnlineAdvContentActivity.this);
			// The row's "index" value keys the download and favourite tables; a missing value
			// throws on toString and a non-numeric one on parseInt.
			int index = Integer.parseInt(itemHashMap.get("index").toString());
			if(db.haveDownload(index)){
				Toast.makeText(OnlineAdvContentActivity.this, "已存在该下载!",Toast.LENGTH_LONG).show();
			}else{
				GlobalValue.g_DownloadManager.addDownload(itemHashMap);
				Toast.makeText(OnlineAdvContentActivity.this, "已加入下载!",Toast.LENGTH_LONG).show();
			}
		}

		@SuppressWarnings("static-access")
		@Override
		public void OnClickConllect(int position, Boolean have) {
			// A uid above zero counts as logged in; otherwise the login screen opens and nothing
			// is stored.
			if(serverAccess.uid > 0){				
				HashMap<String, Object> itemHashMap = mMusicList.get(position);
				int index = Integer.parseInt(itemHashMap.get("index").toString());
				OnlineAdvContentActivity.this.index = index;
				bHave = have;					
				// The local table and the toast change at once, without waiting for the server
				// call made by delRunnable, whose exceptions are caught and dropped.
				if(!have){
					mDb.insertConllect(index,serverAccess.uid);
					Thread t = new Thread(delRunnable);
					t.start();
					Toast.makeText(OnlineAdvContentActivity.this, "收藏成功!",
							Toast.LENGTH_LONG).show();					
				}else{
					mDb.deleteConllect(index);
					Thread t = new Thread(delRunnable);
					t.start();
					Toast.makeText(OnlineAdvContentActivity.this, "已删除收藏!",Toast.LENGTH_LONG).show();
				}
			}else{
				Intent intent = new Intent(OnlineAdvContentActivity.this,LoginActivity.class);					
				startActivity(intent);				
				OnlineAdvContentActivity.this.overridePendingTransition(R.anim.right_in,R.anim.left_out);				
			}
			
			
		}
	};
	
	protected Runnable delRunnable = new Runnable() {
		@SuppressWarnings("static-access")
		@Override
		public void run() {
			try{
				// bHave true means the song was already a favourite, so the server copy is
				// removed; false adds it.
				if(bHave){
					serverAccess.delToConllect(index, serverAccess.uid);
				}else{
					serverAccess.addToConllect(index, serverAccess.uid);
				}
								
				
			}catch(Exception e){
				
			}			
		}
	};

	
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DATA:
				mLoadMask.stopLoad();
				// Rows are appended before onLoad, so they are in place when the footer spinner
				// stops.
				updateArrayList();
				onLoad();
				break;
			case LOAD_FAIL:
				// The failed page is fetched again by the next load-more.
				mPage--;
				mLoadMask.stopLoad();
				onLoad();
				Toast.makeText(OnlineAdvContentActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};	
	private void initGlobalValue()
	{
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("adv_music_list", "http://www.musicapp.example/mobile_api/adv_music_list.php");
	}

	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}	
	/**
	 * Reads mPage when the thread runs, so onLoadMore must bump it before starting the thread.
	 * Without the "id" extra, or when the request fails, this throws and LOAD_FAIL is sent instead.
	 */
	protected Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try{
				String[] keys = {"name","singer","icon_url","index","lan","code","music_file"};
				mTmpList = new ArrayList<HashMap<String,Object>>();
				String id = getIntent().getExtras().getString("id").toString();
				mTmpList = serverAccess.getAdvContentList(keys,mPage,id);
				sendMessage(UPDATE_DATA);
			}catch(Exception e){
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}			
		}
	};
	private void updateArrayList(){
		// An empty page only shows the no-more hint and keeps mPage as it is, so after an empty
		// page 2 the next pull asks for page 3.
		if(mTmpList.size() != 0){
			int countInt = mTmpList.size();
			for(int i = 0; i < countInt; i++){
				mMusicList.add(mTmpList.get(i));
			}
			
			mTmpList.clear();
			mTmpList = null;
			mAdapter.notifyDataSetChanged();
		}else{
			Toast.makeText(this, R.string.xlistview_footer_hint_no, Toast.LENGTH_LONG).show();
		}			
	}
	
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stamps the list header with the current local time, such as 2000-01-01 12:00:00.
		listView.setRefreshTime(new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(new Date()));
	}


	/**
	 * After a 1000 ms delay on the main thread, the page number goes up, so the first pull-up asks
	 * for page 1. The footer spinner stops when the page arrives or fails.
	 */
	@Override
	public void onLoadMore() {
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
