/*
 * Shows one song list, chosen by the "index" and "titleName" extras, as a list that loads more
 * pages when pulled. A worker thread fetches page mPage into mTmpList and posts UPDATE_ONE or
 * LOAD_FAIL to the handler. The handler runs on the main thread, appends the page to mMusicList
 * and resets the list's loading state. Load-more bumps mPage and runs the same fetch again. Each
 * row's "more" actions download, collect or share a song, and tapping a row hands the whole list
 * to MusicPlayerActivity.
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

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.syterio.snowmusic.ListView.XListView;
import com.syterio.snowmusic.adapter.OnlineOrderListAdapter;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.interfaces.OrderMoreInterface;
import com.syterio.snowmusic.player.utils.LoadMask;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OnlineOrderContentActivity extends Activity implements XListView.IXListViewListener{
	private RelativeLayout headView;
	private ImageButton breakBtn;
	private LoadMask mLoadMask;
	private TextView headText;
	/**
	 * List id read from the "index" extra and sent with every page request.
	 */
	private String index;
	private XListView listView;
	private OnlineOrderListAdapter mAdapter;
	/**
	 * Page just fetched by the worker thread; the main thread reads it, then nulls it, in
	 * updateArrayList.
	 */
	private ArrayList<HashMap<String, Object>> mTmpList;
	/**
	 * Every page loaded so far; the adapter is bound to this same list, so appending and calling
	 * notifyDataSetChanged shows the new rows.
	 */
	private ArrayList<HashMap<String, Object>> mMusicList;
	private Handler mHandler;
	private ServerAccess serverAccess;
	/**
	 * Song index and its old collected state, copied here by OnClickConllect so delRunnable can
	 * read them on its own thread.
	 */
	private int nindex;
	private boolean bHave;
	/** 底部留白的footlineLay */
	private View lineLay;
	DatabaseUtil mDb;
	private final int UPDATE_ONE = 0;
	private final int LOAD_FAIL = 1;
	private Thread accThread;
	/**
	 * Zero-based page number; the first fetch in onCreate asks for page 0.
	 */
	private int mPage = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_order_content);
		// init must run before the thread starts, because the runnable uses serverAccess and
		// index, which init sets.
		initGlobalValue();
		init();
		// The mask is created before the fetch starts, since both handler branches call stopLoad
		// on it.
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
		mDb = new DatabaseUtil(this);
	}
	
	/**
	 * 初始化上下文变量
	 */
	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("charts_music_list", "http://www.music-api.example/mobile_api/charts_music_list.php");
	}
	@Override
	protected void onDestroy() {
		
		// Pairs with the initSDK call made on every share.
		ShareSDK.stopSDK(this);
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	@Override
	protected void onResume() {

		super.onResume();
	}
	public void init() {
		mHandler = new Handler();
		serverAccess = new ServerAccess(this);
		// getExtras() must not be null, so the starting intent must carry "index" and "titleName".
		index = getIntent().getExtras().getString("index");
		listView = (XListView)findViewById(R.id.my_collect_single_list);
		// Enables the footer that calls onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setOnTouchListener(listTouch);
		headView = (RelativeLayout)findViewById(R.id.headLay);
		headText = (TextView)headView.findViewById(R.id.head_text);
		headText.setText(getIntent().getExtras().getString("titleName"));
		breakBtn = (ImageButton)headView.findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);
		listView.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// The blank footer is added as not selectable, so taps on it are not treated as item
		// clicks.
		listView.addFooterView(lineLay, null, false);
		setListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					Intent intent = new Intent(OnlineOrderContentActivity.this,MusicPlayerActivity.class);
					// The list and tapped position go through static fields of the player classes,
					// not intent extras.
					if(mMusicList != null){
						MusicPlayerActivity.mOlineMusicList = mMusicList;
						MusicPlayer.position = position;
						MusicPlayerActivity.isOnline = true;
						MusicPlayer.MUSCI_MSG = 1;
						startActivity(intent);
						overridePendingTransition(R.anim.bottom_in, android.R.anim.fade_out);
						
					}
			}
		});
	}

	private View.OnTouchListener listTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Closes any open row action panel on every touch; returning false lets the list still
			// scroll and click.
			mAdapter.hideMore();
			return false;
		}
	};
	/**
	 * 按键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.breakBtn:
				OnlineOrderContentActivity.this.finish();
				OnlineOrderContentActivity.this.overridePendingTransition(R.anim.no_move, R.anim.right_out);
				break;
			}
		}
	};
	/**
	 * 设置listview
	 */
	private void setListView(){
		
		mMusicList = new ArrayList<HashMap<String, Object>>();
		String[] keys = {"name","singer","listener"};
		mAdapter = new OnlineOrderListAdapter(this,mMusicList,new int[]{R.id.musicName,R.id.playerName,R.id.countTxt},
				keys,new String[]{"icon_url"},new int[]{R.id.face},R.drawable.icon_music_default,R.layout.online_order_contnet_list);
		mAdapter.addInterfaceOnMore(mMoreInterface);
		listView.setAdapter(mAdapter);
		
	}
	private OrderMoreInterface mMoreInterface = new OrderMoreInterface(){

		@Override
		public void OnClickDownload(int position) {
			HashMap<String, Object> MusicMap = mMusicList.get(position);
			DatabaseUtil  db = new DatabaseUtil(OnlineOrderContentActivity.this);
			// The row's "index" must parse as an int; songs already downloaded are not queued
			// twice.
			if(db.haveDownload(Integer.parseInt(MusicMap.get("index").toString()))){
				Toast.makeText(OnlineOrderContentActivity.this, "已存在该下载!", Toast.LENGTH_LONG).show();
			}else {
				GlobalValue.g_DownloadManager.addDownload(MusicMap);
				Toast.makeText(OnlineOrderContentActivity.this, "已加入下载!", Toast.LENGTH_LONG).show();
			}

		
		}
		@Override
		public void OnClickConllect(int position,boolean have) {
			// Collecting needs a positive uid; otherwise the login screen opens.
			if(ServerAccess.uid > 0){			
				HashMap<String, Object> MusicMap = mMusicList.get(position);
				int index = Integer.parseInt(MusicMap.get("index").toString());
				nindex = index;
				bHave = have;
				// The local database changes at once; the server call runs later in delRunnable,
				// and its errors are ignored.
				if(!have){
					mDb.insertConllect(index, ServerAccess.uid);
					Thread thread = new Thread(delRunnable);
					thread.start();
					Toast.makeText(OnlineOrderContentActivity.this, "收藏成功!", Toast.LENGTH_LONG).show();
				}else {
					mDb.deleteConllect(index);
					Thread thread = new Thread(delRunnable);
					thread.start();
					Toast.makeText(OnlineOrderContentActivity.this, "已删除收藏!", Toast.LENGTH_LONG).show();
				}
			}else {
				Intent intent = new Intent(OnlineOrderContentActivity.this,LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		
	
		
	}
		@Override
		public void OnClickShare(int position) {
			try {
				HashMap<String, Object> MusicMap = mMusicList.get(position);
				ShareSDK.initSDK(OnlineOrderContentActivity.this);
		         OnekeyShare oks = new OnekeyShare();
		    	 oks.setNotification(R.drawable.ic_launcher, "分享");
		         oks.setText("我在藏族音乐App上发现一首很好听的歌<"+MusicMap.get("name").toString()+"> 分享给大家听听。");  				 
		       	 oks.setSilent(false);
		         oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
		        	 @Override 
		             public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		             } 
		         } );
		         oks.show(OnlineOrderContentActivity.this);
			} catch (Exception e) {
			}
		}	
	};
	private Runnable delRunnable = new Runnable(){
		@Override
		public void run() {
			
				try {
					ServerAccess serverAccess = new ServerAccess(OnlineOrderContentActivity.this);
					// bHave true means the song was collected, so it is removed on the server;
					// false adds it.
					if(bHave){
						serverAccess.delToConllect(nindex, ServerAccess.uid);
					}else {
						serverAccess.addToConllect(nindex, ServerAccess.uid);
					}
					
				} catch (Exception e) {
				}
		}		
	};
	/**
	 * Called from the worker thread; handler was created on the main thread, so handleMessage runs
	 * there.
	 */
	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_ONE:
					mLoadMask.stopLoad();
					// Order: stop the mask, append the page, then end the pull-to-refresh or
					// load-more state.
					updateArrayList();
					onLoad();
					break;
				case LOAD_FAIL:
					// The failed page is fetched again by the next load-more.
					mPage--;
					mLoadMask.stopLoad();
					onLoad();
					Toast.makeText(OnlineOrderContentActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 更新数组
	 */
	private void updateArrayList(){
		// Worked example: a page of 20 rows added to 20 shown gives 40 rows. An empty page only
		// shows the no-more toast and leaves mTmpList as is.
		if(mTmpList.size()!= 0){
			int count = mTmpList.size();
			for(int i = 0 ; i < count; i++){
				mMusicList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			// Nulling is harmless because the runnable gives mTmpList a new list before each
			// fetch.
			mTmpList = null;
			mAdapter.notifyDataSetChanged();
		}else{
			Toast.makeText(this, R.string.xlistview_footer_hint_no, Toast.LENGTH_LONG).show();

		}
	}
	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// After a 1-second delay the page count goes up before the fetch, so LOAD_FAIL's decrement
		// puts it back.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPage++;
				accThread = new Thread(runnable);
				accThread.start();
			}
		}, 1000);
		
	}
	/**
	 * 服务器访问
	 */
	protected Runnable runnable = new Runnable(){

		@Override
		public void run() {
			try {
				String[] keys = {"name","singer","listener","icon_url","index","code","music_file","lan","artist_id","album"};
				mTmpList = new ArrayList<HashMap<String,Object>>();
				// The returned list replaces the one made just above, and it is written from the
				// worker thread.
				mTmpList = serverAccess.getOrderListMusic(keys, mPage, index);
				sendMessage(UPDATE_ONE);
			} catch (Exception e) {
				sendMessage(LOAD_FAIL);
				e.printStackTrace();
			}
		}
	};
	/**
	 * 停止刷新
	 */
	private void onLoad() {
		// Both stop calls are made because this one method ends either a refresh or a load-more.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
	}
}
