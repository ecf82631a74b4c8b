/*
 * Shows the hot-songs list with an advert gallery and its dot row as the list header. onCreate
 * wires the views and adapter, registers both URLs and starts a worker thread running `runnable`,
 * which fetches song page mPage and posts UPDATE_DATA, then fetches the adverts and posts
 * UPDATE_ONE; `handler`, on the main thread, appends the songs or builds the dots and gallery.
 * onLoadMore reruns the same runnable one page higher, so the adverts are fetched again with every
 * page. Song taps start MusicPlayerActivity through static fields, gallery taps open
 * OnlineAdvContentActivity with the advert's id, and the row menu handles downloads and
 * favourites.
 */
package com.syterio.snowmusic.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syterio.snowmusic.ListView.XListView;
import com.syterio.snowmusic.adapter.GalleryAdapter;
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

public class OnlineHotActivity extends Activity implements XListView.IXListViewListener {

	private Handler mHandler;
	private final int UPDATE_DATA = 0;              //更新列表消息
	/**
	 * UPDATE_ONE builds the dot row and gallery from mAdList; LOAD_FAIL rolls mPage back by one.
	 */
	private final int UPDATE_ONE = 1;				//更新轮训图片
	private final int LOAD_FAIL = 2;
	private OnlineListAdapter mAdapter;     //显示音乐列表适配器
	private ArrayList<HashMap<String, Object>> mMusicList;
	/**
	 * Adverts from the second request; each map's "id" is passed to the content screen, and the
	 * list's size sets the number of dots.
	 */
	private ArrayList<HashMap<String, Object>> mAdList;//广告位
	private XListView listView;	    //歌曲列表  
	private ArrayList<HashMap<String, Object>> mTmpList;
	private ServerAccess serverAccess;
	private GalleryAdapter mGalleryAdapter;
	/**
	 * linearLayout1 is the dot row inside the header; linearLayout points at the last single-dot
	 * wrapper created by creatImg or the selection listener.
	 */
	private LinearLayout linearLayout, linearLayout1;
	/**
	 * Header view holding the gallery and the dot row.
	 */
	private View imageView;
	private Gallery mGallery;
	private ViewPager mViewPager;
	private ImageView mPage0, mPage1, mPage2;
	private LoadMask mLoadMask;
	private int mPage = 0;
	private Thread accThread;
	DatabaseUtil mDb;
	/**
	 * bHave and index pass the most recent favourite tap from OnClickConllect to delRunnable's
	 * thread.
	 */
	private boolean bHave;
	private int index; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_hot_lay);
		init();
		setListView();
		initGlobalValue();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
		mDb = new DatabaseUtil(this);
	}
	
	@Override
	protected void onResume() {
		// Closes any open row menu when the screen comes back into view.
		if(mAdapter != null){
			mAdapter.hideMore();
		}
		super.onResume();
	}

	private void init() {
		mHandler = new Handler();
		serverAccess = new ServerAccess(this);
		listView = (XListView)findViewById(R.id.online_hot_listView);			
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		

		imageView = LayoutInflater.from(this).inflate(R.layout.image_view,
				null);
		// The header is added here in init, before setListView sets the adapter, which older
		// Android versions require.
		listView.addHeaderView(imageView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mMusicList != null){
					Intent intent = new Intent(OnlineHotActivity.this,MusicPlayerActivity.class);
					MusicPlayerActivity.mOlineMusicList = mMusicList;
					//扣除列表头部的广告视图
					MusicPlayer.position = position - 1;
					MusicPlayerActivity.isOnline = true;
					MusicPlayer.MUSCI_MSG = 1;
					startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in,android.R.anim.fade_out);
				}				
			}
		});
		listView.setOnTouchListener(listTouch);
	}
	
	//触摸ListView时，若有隐藏的按钮视图显示则隐藏
	private View.OnTouchListener listTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the list still scroll and handle clicks.
			mAdapter.hideMore();
			return false;
		}
	};	

	/**
	 * Adds one dot per advert to the header's dot row, the first with the `no` drawable and the
	 * rest with `on`; 3 adverts give no, on, on.
	 */
	private void creatImg() {
		linearLayout1 = (LinearLayout) imageView
				.findViewById(R.id.linearLayout1);
		for (int i = 0; i < mAdList.size(); i++) {
			linearLayout = new LinearLayout(this);
			ImageView image = new ImageView(this);
			linearLayout.setPadding(5, 5, 5, 5);
			if (i == 0) {
				image.setBackgroundResource(R.drawable.no);
			} else {
				image.setBackgroundResource(R.drawable.on);
			}
			linearLayout.addView(image);
			linearLayout1.addView(linearLayout);
		}

	}


	public void prepare() {
		mGallery = (Gallery) imageView.findViewById(R.id.home_gallery);
		// The adapter reads mAdList, so prepare must run after the adverts are fetched.
		mGalleryAdapter = new GalleryAdapter(this, mAdList);
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(OnlineHotActivity.this, OnlineAdvContentActivity.class);
				// The gallery has no header, so position indexes mAdList directly; the advert's
				// "id" becomes the extra the content screen reads.
				intent.putExtra("id", mAdList.get(position).get("id").toString());
				startActivity(intent);
				TabHostAnim.set(R.anim.right_in,R.anim.no_move);
				
			}

			
		});
		mGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Rebuilds the whole dot row on each selection, giving dot `position` the
						// `no` drawable; for 4 adverts and position 2 the dots are on, on, no, on.
						linearLayout.removeAllViews();
						linearLayout1.removeAllViews();
						for (int i = 0; i < mAdList.size(); i++) {
							linearLayout = new LinearLayout(OnlineHotActivity.this);
							ImageView image = new ImageView(OnlineHotActivity.this);
							linearLayout.setPadding(5, 5, 5, 5);
							if (i == position) {
								image.setBackgroundResource(R.drawable.no);
							} else {
								image.setBackgroundResource(R.drawable.on);
							}
							linearLayout.addView(image);
							linearLayout1.addView(linearLayout);

						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	private void setListView(){
		mMusicList = new ArrayList<HashMap<String,Object>>();
		// "views" fills countTxt beside the song and singer names.
		String[] dataFrom = {"name","singer","views"};
		mAdapter = new OnlineListAdapter(this, mMusicList, 
				new int[]{R.id.special_name,R.id.playerName,R.id.countTxt}, dataFrom,
				new String[]{"icon_url"},new int[]{R.id.face},
				R.drawable.icon_music_default,R.layout.online_hot_list);
		mAdapter.addInterfaceOnMore(mMoreInterface);
		listView.setAdapter(mAdapter);
	}
	
	private MoreInterface mMoreInterface = new MoreInterface() {		
		@Override
		public void OnClickDownload(int position) {			
			HashMap<String, Object> itemHashMap = mMusicList.get(position);
			DatabaseUtil db = new DatabaseUtil(OnlineHotActivity.this);
			int index = Integer.parseInt(itemHashMap.get("index").toString());
			if(db.haveDownload(index)){
				Toast.makeText(OnlineHotActivity.this, "已存在该下载!",Toast.LENGTH_LONG).show();
			}else{
				GlobalValue.g_DownloadManager.addDownload(itemHashMap);
				Toast.makeText(OnlineHotActivity.this, "已加入下载!",Toast.LENGTH_LONG).show();
			}		
		}
		
		@SuppressWarnings("static-access")
		@Override
		public void OnClickConllect(int position, Boolean have) {
			// A uid above zero counts as logged in; otherwise the login screen opens and nothing
			// is stored locally.
			if(serverAccess.uid > 0){				
				HashMap<String, Object> itemHashMap = mMusicList.get(position);
				int index = Integer.parseInt(itemHashMap.get("index").toString());
				OnlineHotActivity.this.index = index;
				bHave = have;					
				// The local table and toast update at once; the server call runs on its own thread
				// and its exceptions are caught and dropped.
				if(!have){
					mDb.insertConllect(index,serverAccess.uid);
					Thread t = new Thread(delRunnable);
					t.start();
					Toast.makeText(OnlineHotActivity.this, "收藏成功!",
							Toast.LENGTH_LONG).show();					
				}else{
					mDb.deleteConllect(index);
					Thread t = new Thread(delRunnable);
					t.start();
					Toast.makeText(OnlineHotActivity.this, "已删除收藏!",Toast.LENGTH_LONG).show();
				}
			}else{
				Intent intent = new Intent(OnlineHotActivity.this,LoginActivity.class);					
				startActivity(intent);				
				OnlineHotActivity.this.overridePendingTransition(R.anim.right_in,R.anim.left_out);				
			}
		}
	};	
	protected Runnable delRunnable = new Runnable() {
		@SuppressWarnings("static-access")
		@Override
		public void run() {
			try{
				// bHave true means the song was already a favourite, so it is removed on the
				// server; false adds it.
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
				System.out.println(mTmpList.size()+"-------------------");
				updateArrayList();
				onLoad();
				break;
			case LOAD_FAIL:
				// The failed page is fetched again by the next load-more.
				mPage--;
				mLoadMask.stopLoad();
				onLoad();
				Toast.makeText(OnlineHotActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			// creatImg runs first because linearLayout, which the gallery's selection listener
			// clears, is only set in creatImg's loop; the case then falls through to default,
			// which just breaks.
			case UPDATE_ONE:
				creatImg();
				prepare();
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};	
	private void initGlobalValue()
	{
		GlobalValue.initSDAddr();
		//热播
		GlobalValue.addUrl("hot_music_list", "http://www.musicapp.example/mobile_api/hot_music_list.php");
		GlobalValue.addUrl("adv_list", "http://www.musicapp.example/mobile_api/adv_list.php");
	}

	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}	
	protected Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// listed marks that the song page was posted, so a later advert failure does not send
			// LOAD_FAIL and roll back mPage.
			boolean listed = false;
			try{
				String[] key = {"name","singer","views","icon_url",
						"album","index","code","lan","music_file","album"};
				mTmpList = new ArrayList<HashMap<String,Object>>();
				// Reads mPage when the thread runs, so onLoadMore's increment has already been
				// applied.
				mTmpList = serverAccess.getHotMusicListOfIndex(key,mPage);
				sendMessage(UPDATE_DATA);
				listed = true;
				mAdList = new ArrayList<HashMap<String,Object>>();
				String[] keyString = {"id","mid","state","icon_url","code"};
				// Fetched after every song page, so each load-more also reloads the adverts and
				// posts UPDATE_ONE again.
				mAdList = serverAccess.getListAdv("2",keyString);
				sendMessage(UPDATE_ONE);
			}catch(Exception e){
				e.printStackTrace();
				// Only a failed page is told; the adverts after a listed page are left as they were.
				if(!listed){
					sendMessage(LOAD_FAIL);
				}
			}			
		}
	};

	private void updateArrayList(){
		// An empty page shows the no-more hint yet still goes through the copy, clear and notify
		// steps below, which then add nothing; mPage is not rolled back.
		if(mTmpList.size() == 0){
			Toast.makeText(this, R.string.xlistview_footer_hint_no, Toast.LENGTH_LONG).show();
		}
		
		int countInt = mTmpList.size();
		for(int i = 0; i < countInt; i++){
			mMusicList.add(mTmpList.get(i));
		}
			
		mTmpList.clear();
		// Nulled after copying, so each run must assign a new list before posting UPDATE_DATA.
		mTmpList = null;
		mAdapter.notifyDataSetChanged();			
	}
	
	private void onLoad() {
		// Stops both the pull-down and pull-up spinners whether the page loaded or failed, then
		// stamps the current time.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(new Date()));
	}


	/**
	 * Same as the ad screen: the page goes up after 1000 ms, and the spinner stops when the new
	 * rows arrive or the page fails.
	 */
	@Override
	public void onLoadMore() {
		// Posted on the main-thread handler, so the mPage increment happens there, 1000 ms after
		// the pull.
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
