/*
 * Shows a paged list of singers for one category, chosen by the "name" extra, and opens a singer's
 * song list on tap. onCreate builds the views, registers the list URL, shows a loading mask and
 * starts a worker thread running runnable. That thread asks ServerAccess for page mPage and posts
 * UPDATE_DATA or LOAD_FAIL to handler. On the main thread, handler appends the fetched rows from
 * mTmpList to mSingerList, refreshes the adapter and resets the list's refresh and load-more
 * state. Load-more raises the page and reruns the same fetch.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.ListView.XListView;
import com.syterio.snowmusic.adapter.LoaderAdapter;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.LoadMask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** 
 * @category 在线歌手列表 
 */  
public class OnlinePlayerContentActivity extends Activity implements XListView.IXListViewListener {
	
	/**
	 * Pull-to-load is enabled and this activity is its IXListViewListener, so the list's load-more
	 * callback arrives in onLoadMore.
	 */
	private XListView listView;
	
	private LoaderAdapter mAdapter;
	
	/**
	 * A plain main-thread Handler used only to delay load-more; fetch results go to the separate
	 * handler field below.
	 */
	private Handler mHandler;
	
	/**
	 * Holds the most recent fetch thread; a new Thread is created for every fetch.
	 */
	private Thread accThread;
	
	/** 页面标题栏 **/
	private RelativeLayout headView;
	private ImageButton breakBtn;
	
	/** 页面内容视图 **/
	private View lineLay;
	
	/** 网络访问类 **/
	private ServerAccess serverAccess;
	
	/** 歌手列表数据 **/
	private ArrayList<HashMap<String,Object>> mSingerList;
	
	/** 用于更新界面时的数据提供  **/
	private ArrayList<HashMap<String,Object>> mTmpList;
	
	/** 用于更新界面时的更新进度 **/
	private final int UPDATE_DATA = 0;
	/**
	 * Message codes: the worker sends UPDATE_DATA after a successful fetch and LOAD_FAIL on any
	 * exception, and handler switches on them.
	 */
	private final int LOAD_FAIL = 1;
	
	/**
	 * Page number sent with each fetch. The first load asks for page 0, and each load-more raises
	 * it by one before starting the next fetch; a failed fetch steps it back.
	 */
	private int mPage = 0;
	
	/**
	 * Started in onCreate and stopped by handler in both outcomes, so the mask hides after the
	 * first fetch whether it succeeds or fails.
	 */
	private LoadMask mLoadMask;
	
	/** 抬头标题 **/
	private TextView headText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.online_player_content);
		init();
		initGlobalValue();
		setListView();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		// The network fetch runs off the main thread. Results come back as an UPDATE_DATA message,
		// so mSingerList and the adapter are only changed on the main thread.
		accThread = new Thread(runnable);
		accThread.start();
	}
	
	/**
	 * Needs an Intent whose extras hold a "name" string; if the extras or "name" are missing, the
	 * equals calls below throw.
	 */
	public void init(){
		mHandler = new Handler();
		serverAccess = new ServerAccess(this);
		
		listView = (XListView) this.findViewById(R.id.my_collect_single_list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		
		listView.setDivider(null);
		
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		
		headView = (RelativeLayout) this.findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		
		setOnClickListener();
		setListView();
		
		// Only "man", "woman" and "manAndwoman" set a title; any other value leaves the layout's
		// own header text.
		if (this.getIntent().getExtras().getString("name").equals("man")){
			headText.setText("藏族男歌手");
		}
		if (this.getIntent().getExtras().getString("name").equals("woman")){
			headText.setText("藏族女歌手");
		}
		if (this.getIntent().getExtras().getString("name").equals("manAndwoman")){
			headText.setText("歌手组合");
		}
	}
	
	private void setOnClickListener(){
		breakBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				OnlinePlayerContentActivity.this.finish();
				OnlinePlayerContentActivity.this.overridePendingTransition(R.anim.no_move,R.anim.right_out);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				Intent intent = new Intent(OnlinePlayerContentActivity.this,OnlinePlayerContentListActivity.class);
				// The tapped row's "index" and "singer" values are passed as strings, and the next
				// screen uses them to fetch that singer's songs.
				intent.putExtra("index", mSingerList.get(position).get("index").toString());
				intent.putExtra("singer", mSingerList.get(position).get("singer").toString());
				startActivity(intent);
				OnlinePlayerContentActivity.this.overridePendingTransition(R.anim.bottom_in, android.R.anim.fade_out);
			}
		});
		
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the slide-out animation, then still hands the event to the
		// superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			overridePendingTransition(R.anim.no_move,R.anim.right_out); 
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 初始化 listview
	 */
	private void setListView(){
		// Creates a fresh empty list and binds a LoaderAdapter to it: "singer" goes into
		// playerName and the image at "icon_url" into face, with a default icon. Later pages are
		// added to this same list object, so the adapter sees them after notifyDataSetChanged.
		mSingerList = new ArrayList<HashMap<String,Object>>();
		String []keys = new String[]{"singer"};
		mAdapter = new LoaderAdapter(this, mSingerList, 
				new int[]{R.id.playerName}, 
				keys, 
				new String[]{"icon_url"}, 
				new int[]{R.id.face},
				R.drawable.icon_singer_default,
				R.layout.online_player_content_list);
		listView.setAdapter(mAdapter);
	}
	
	/**
	 * 初始化全局变量
	 */
	private void initGlobalValue(){
		//初始化SD卡路径
		GlobalValue.initSDAddr();
		
		//添加服务器地址
		GlobalValue.addUrl("singer_list", "http://www.api-server.example/mobile_api/singer_list.php");
	}

	/**
	 * 函数功能描述:给handler发送消息
	 * @param what
	 */
	private void sendMessage(int what){
		// Routes worker-thread results to handler, so list and UI changes run on the main thread.
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	/** 更新并合并歌手数据 **/
	private void updateArrayList(){
		// A non-empty page is appended to mSingerList, the temporary list is cleared and dropped,
		// and the adapter is notified. An empty page leaves the list as it is and shows a
		// no-more-singers toast instead.
		if (mTmpList.size() != 0){
			int count = mTmpList.size();
			for(int i =0; i < count; ++i){
				mSingerList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
			mAdapter.notifyDataSetChanged();
		}else{
			Toast.makeText(this, R.string.xlistview_footer_hint_no_singer, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 函数功能描述:主要处理主线程收到的消息
	 */
	protected Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Hides the mask, merges the page, then ends the pull or load-more state.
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
				Toast.makeText(OnlinePlayerContentActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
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
				// Fields requested per singer: "singer" and "icon_url" fill the row, and "index"
				// is passed on when a row is tapped.
				String []keys = new String[]{"singer","index","icon_url"};
				mTmpList = new ArrayList<HashMap<String,Object>>();
				// Category code sent to the server: "man" gives "1", "woman" gives "2" and
				// "manAndwoman" gives "3"; any other value sends the empty string.
				String name = "";
				if (getIntent().getExtras().getString("name").equals("man")){
					name = "1";
				}
				if (getIntent().getExtras().getString("name").equals("woman")){
					name = "2";
				}
				if (getIntent().getExtras().getString("name").equals("manAndwoman")){
					name = "3";
				}
				// The result replaces mTmpList; any exception here, including missing extras, is
				// reported as LOAD_FAIL instead.
				mTmpList = serverAccess.getSingerListByState(
						keys, name, mPage);
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};
	
	/**
	 * Ends both the refresh and the load-more states and shows the current time in "yyyy-MM-dd
	 * HH:mm:ss" form as the last refresh time.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
	
	@Override
	public void onLoadMore() {
		// The next page loads after a one second delay. mPage is raised on the main thread before
		// the thread starts, so the runnable reads the new page. The list footer is reset when the
		// page arrives or fails.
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
