/*
 * Shows one singer's songs page by page and lets the user play, download or collect them. The song
 * list is fetched on a worker thread through ServerAccess.getMusicListBySinger using the "index"
 * and "singer" extras, then merged on the main thread by handler, as on the singer screen. Tapping
 * a row passes the whole mMusicList and the position to MusicPlayerActivity through static fields
 * and closes this screen. The adapter's more menu calls mMoreInterface, which queues downloads or
 * toggles a collected song in the local database and then syncs that change to the server on
 * another thread. The bHave and index fields carry the choice over to delRunnable.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * @category 歌手歌曲列表 
 */
public class OnlinePlayerContentListActivity extends Activity implements XListView.IXListViewListener {
	
	private XListView listView;
	
	private OnlineListAdapter mAdapter;
	
	private Handler mHandler;
	
	private Thread accThread;
	
	/**
	 * Set by OnClickConllect just before delRunnable starts; delRunnable reads them to choose
	 * between removing and adding on the server.
	 */
	private boolean bHave;
	private int index;
	
	/**
	 * Parsed from the optional "play" extra and 0 otherwise. The value 10 makes a row tap first
	 * finish the MusicPlayerActivity kept in GlobalValue.musicPlayActivity.
	 */
	private int play = 0;
	
	/** 页面标题栏 **/
	private RelativeLayout headView;
	private ImageButton breakBtn;
	
	/** 页面内容视图 **/
	private View lineLay;
	
	/** 网络访问类 **/
	private ServerAccess serverAccess;
	
	/** 歌曲列表数据 **/
	private ArrayList<HashMap<String,Object>> mMusicList;
	
	/** 用于更新界面时的数据提供  **/
	private ArrayList<HashMap<String,Object>> mTmpList;
	
	/** 用于更新界面时的更新进度 **/
	private final int UPDATE_DATA = 0;
	private final int LOAD_FAIL = 1;
	
	/**
	 * Page sent with each fetch: it starts at 0, is raised by onLoadMore and is lowered again by
	 * LOAD_FAIL.
	 */
	private int mPage = 0;
	
	private LoadMask mLoadMask;
	
	/** 抬头标题 **/
	private TextView headText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, so it runs ahead of everything
		// else here.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.online_special_content);
		init();
		initGlobalValue();
		setListView();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
		// Extras are checked before reading "play"; a present value must be a decimal integer, or
		// parseInt throws.
		if ((getIntent().getExtras() != null) 
				&& (getIntent().getExtras().getString("play") != null)){
			play = Integer.parseInt(getIntent().getExtras().getString("play"));
		}
		
		mDb = new DatabaseUtil(this);
	}
	
	public void init(){
		mHandler = new Handler();
		serverAccess = new ServerAccess(this);
		
		listView = (XListView) this.findViewById(R.id.my_collect_single_list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		
		headView = (RelativeLayout) this.findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		// The "singer" extra must be present; the header shows the singer's name.
		headText.setText(this.getIntent().getExtras().getString("singer").toString());
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);
		
		listView.setDivider(null);
		
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// The inflated line layout becomes a non-selectable list footer.
		listView.addFooterView(lineLay, null, false);
		
		listView.setOnTouchListener(listTouch);
		//设置监听器
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (mMusicList != null){
					if ((play == 10) && (GlobalValue.musicPlayActivity != null)){
						((MusicPlayerActivity)GlobalValue.musicPlayActivity).finish();
					}
					Intent intent = new Intent(OnlinePlayerContentListActivity.this,MusicPlayerActivity.class);
					// The player reads its input from static fields. mOlineMusicList receives this
					// very list object, and position receives the tapped row's list position.
					// isOnline and MUSCI_MSG are set as flags for it.
					MusicPlayerActivity.mOlineMusicList = mMusicList;
					MusicPlayer.position = position;
					MusicPlayerActivity.isOnline = true;
					MusicPlayer.MUSCI_MSG = 1;
					startActivity(intent);
					OnlinePlayerContentListActivity.this.overridePendingTransition(R.anim.bottom_in, android.R.anim.fade_out);
					// Finishing after startActivity removes this screen from the back stack.
					OnlinePlayerContentListActivity.this.finish();
				}
			}
		});
		
		
	}
	
	/**
	 * 初始化 listview
	 */
	private void setListView(){
		// "name" and "singer" fill musicName and playerName, and "icon_url" loads into face. The
		// adapter also gets mMoreInterface for its per-row more menu.
		mMusicList = new ArrayList<HashMap<String,Object>>();
		String []keys = new String []{"name","singer"}; 
		
		mAdapter = new OnlineListAdapter(this, mMusicList, 
				new int[]{R.id.musicName,R.id.playerName}, 
				keys, 
				new String[]{"icon_url"}, 
				new int[]{R.id.face},
				R.drawable.icon_music_default,
				R.layout.online_special_content_list);
		mAdapter.addInterfaceOnMore(mMoreInterface);
		listView.setAdapter(mAdapter);
	}
	
	/**
	 * 初始化全局变量
	 */
	private void initGlobalValue(){
		//初始化SD卡路径
		GlobalValue.initSDAddr();
		
		//添加服务器地址
		GlobalValue.addUrl("singer_music_list", "http://www.api-server.example/mobile_api//singer_music_list.php");
	}

	/**
	 * 函数功能描述:给handler发送消息
	 * @param what
	 */
	private void sendMessage(int what){
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	/** 更新并合并歌曲数据 **/
	private void updateArrayList(){
		// Unlike the singer screen, the adapter is notified even when the page is empty, after the
		// no-more toast.
		if (mTmpList.size() != 0){
			int count = mTmpList.size();
			for(int i =0; i < count; ++i){
				mMusicList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
		}else{
			Toast.makeText(this, R.string.xlistview_footer_hint_no, Toast.LENGTH_LONG).show();
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 函数功能描述:主要处理主线程收到的消息
	 */
	protected Handler handler = new Handler(){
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
				Toast.makeText(OnlinePlayerContentListActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 函数功能描述:第一次打开或刷新列表时加载
	 */
	protected Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// Besides the shown fields, each row map carries music_file, album, code and lan
				// for the player and download paths that receive it.
				String []keys = new String[]{"name","singer","index","icon_url","music_file","album","code","lan"};
				mTmpList = new ArrayList<HashMap<String,Object>>();
				// The same index and singer are sent with every page; only mPage changes between
				// fetches.
				String index = getIntent().getExtras().getString("index").toString();
				String singer = getIntent().getExtras().getString("singer").toString();
				
				mTmpList = serverAccess.getMusicListBySinger(
						keys, index, mPage, singer);
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};
	
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
	
	@Override
	public void onLoadMore() {
		// Same paging as the singer list: after a one second delay, mPage is raised on the main
		// thread and a new fetch thread starts.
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
	 * Any touch on the list closes the adapter's open more menu; returning false lets the list
	 * still handle scrolling and clicks.
	 */
	private View.OnTouchListener listTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			mAdapter.hideMore();
			return false;
		}
	};
	
	/** 监听器 **/
	private View.OnClickListener onClickListener = new View.OnClickListener() {
				
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.breakBtn:
					OnlinePlayerContentListActivity.this.finish();
					OnlinePlayerContentListActivity.this.overridePendingTransition(R.anim.right_in,R.anim.right_out);
					break;
			}
		}
	};
	
	/** 更多菜单接口 **/
	private MoreInterface mMoreInterface = new MoreInterface() {
		@Override
		public void OnClickDownload(int position) {
			// The song's numeric "index" is checked in the local download table. If it is already
			// there, only a toast shows; otherwise the whole row map goes to the global download
			// manager.
			HashMap<String,Object> map = mMusicList.get(position);
			DatabaseUtil db = new DatabaseUtil(OnlinePlayerContentListActivity.this);
			if (db.haveDownload(Integer.parseInt(map.get("index").toString()))){
				Toast.makeText(OnlinePlayerContentListActivity.this, "已存在该下载!", Toast.LENGTH_LONG).show();
			}else{
				GlobalValue.g_DownloadManager.addDownload(map);
				Toast.makeText(OnlinePlayerContentListActivity.this, "已加入下载!", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void OnClickConllect(int position,Boolean have) {
			// A uid above 0 means a logged-in user; otherwise LoginActivity opens and nothing is
			// stored.
			if (ServerAccess.uid > 0){
				int index = Integer.parseInt(mMusicList.get(position).get("index").toString());
				OnlinePlayerContentListActivity.this.index = index;
				bHave = have;
				// have is the row's current collected state. false inserts locally and then adds
				// it on the server, and true deletes locally and then removes it on the server.
				// The local change and the toast happen at once, while the server call runs on its
				// own thread.
				if (!have){
					mDb.insertConllect(index, ServerAccess.uid);
					//发送添加到收藏消息
					Thread thread = new Thread(delRunnable);
					thread.start();
					Toast.makeText(OnlinePlayerContentListActivity.this, "收藏成功!", Toast.LENGTH_LONG).show();
				}else{
					mDb.deleteConllect(index);
					Thread thread = new Thread(delRunnable);
					thread.start();
					Toast.makeText(OnlinePlayerContentListActivity.this, "已删除收藏!", Toast.LENGTH_LONG).show();
				}
			}else{
				Intent intent = new Intent(OnlinePlayerContentListActivity.this,LoginActivity.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Created in onCreate and used by the collect action; OnClickDownload opens its own
	 * DatabaseUtil instead.
	 */
	DatabaseUtil mDb;
	
	/**
	 * 函数功能描述:将收藏状态同步到服务器
	 */
	protected Runnable delRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Calls delToConllect when bHave is true and addToConllect otherwise, both with the
			// saved index and the current uid. Exceptions are ignored, so the local database
			// change stays whatever the server call does.
			try {
				if (bHave){
					serverAccess.delToConllect(OnlinePlayerContentListActivity.this.index, ServerAccess.uid);
				}else{
					serverAccess.addToConllect(OnlinePlayerContentListActivity.this.index, ServerAccess.uid);
				}
			} catch (Exception e) {}
		}
	};
}
