/*
 * Shows the singer category screen, with three buttons for man, woman and mixed singer lists, a
 * horizontal row of singers and an ad gallery with dot indicators. One worker thread fetches the
 * singers and sends UPDATE_THREE, which stops the mask and fills the row. It then fetches the ads
 * and sends UPDATE_ONE, which builds the dots (creatImg) and binds the gallery (prepare). Tapping
 * a singer, ad or category starts another activity. The sensor callbacks are empty.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syterio.snowmusic.adapter.GalleryAdapter;
import com.syterio.snowmusic.adapter.LoaderAdapter;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.HorizontalListView;
import com.syterio.snowmusic.player.utils.LoadMask;
import com.syterio.snowmusic.player.utils.TabHostAnim;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @description 歌手分类
 */
public class OnlinePlayerActivity extends Activity implements SensorEventListener{
	private RelativeLayout manPlayerLay;
	private RelativeLayout womanPlayerLay;
	private RelativeLayout allPlayerLay;
	private HorizontalListView mListView;
	/**
	 * Rows shown by mAdapter; updateArrayList appends to this same list.
	 */
	private ArrayList<HashMap<String, Object>> mPlayerList;
	private LoaderAdapter mAdapter;
	private ServerAccess serverAccess;
	/**
	 * Singer page fetched by the worker thread and cleared after it is copied.
	 */
	private ArrayList<HashMap<String, Object>> mList;
	private  Gallery mGallery;
	private GalleryAdapter mGalleryAdapter;
	private ArrayList<HashMap<String, Object>> mAdList;
	/**
	 * Container view holding the ad gallery and the dot row.
	 */
	private  View imageView;
	/**
	 * Wrapper of the last dot built. Only linearLayout1 holds every dot.
	 */
	private LinearLayout linearLayout;
	private LoadMask mLoadMask;
	/**
	 * Message codes: 3 means singers loaded, 1 means ads loaded, 2 means a failed fetch.
	 */
	private final int UPDATE_THREE = 3;
	private final int UPDATE_ONE = 1;
	private final int LOAD_FAIL = 2;
	private Thread accThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_player);
		// init already calls initDate; the second call here replaces mPlayerList and mAdapter
		// before the thread starts, so the fetched singers go into that second list.
		init();
		initGlobalValue();
		initDate();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
        // The thread fetches singers first, then ads. An exception in either fetch skips every
        // message after it and sends LOAD_FAIL, which stops the mask.
        accThread = new Thread(runnable);
      	accThread.start();
	}
	/**
	 * 初始化上下文变量
	 */
	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("main", "http://www.music-api.example/mobile_api/main.php");
	}
	private void init(){
		serverAccess = new ServerAccess(this);
		// mListView must be found before initDate, which sets its adapter.
		mListView = (HorizontalListView)findViewById(R.id.listview);
		initDate();
		manPlayerLay = (RelativeLayout)findViewById(R.id.menPlayer);
		womanPlayerLay = (RelativeLayout)findViewById(R.id.womanPlayer);
		allPlayerLay = (RelativeLayout)findViewById(R.id.manAndWoman);
		manPlayerLay.setOnClickListener(onClickListener);
		womanPlayerLay.setOnClickListener(onClickListener);
		allPlayerLay.setOnClickListener(onClickListener);
		imageView = findViewById(R.id.pageView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// position indexes mPlayerList. Each row needs "singer" and "index", or toString()
				// throws.
				map = mPlayerList.get(position);
				if(map != null){
					Intent intent = new Intent(OnlinePlayerActivity.this,OnlinePlayerContentListActivity.class);
					intent.putExtra("singer", map.get("singer").toString());
					intent.putExtra("index",  map.get("index").toString());
					startActivity(intent);
					TabHostAnim.set( R.anim.right_in, R.anim.no_move);
				}
				
			}
		});
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// intent is declared in the first case and reused by the later ones, since a switch
			// block shares one scope.
			switch (v.getId()) {
			case R.id.menPlayer:
				Intent intent = new Intent(OnlinePlayerActivity.this,OnlinePlayerContentActivity.class);
				intent.putExtra("name", "man");
				startActivity(intent);
				break;
			case R.id.womanPlayer:
				intent =new Intent(OnlinePlayerActivity.this,OnlinePlayerContentActivity.class);
				intent.putExtra("name", "woman");
				startActivity(intent);
				break;
			case R.id. manAndWoman:
				intent = new Intent(OnlinePlayerActivity.this,OnlinePlayerContentActivity.class);
				intent.putExtra("name", "manAndwoman");
				startActivity(intent);
				break;
			}
			// Runs for each click, including ids that match no case.
			TabHostAnim.set( R.anim.right_in, R.anim.no_move);
		}
	};
	 protected Handler handler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
	            switch (msg.what) {
	            	// The mask stops once singers arrive, even though the ads are still loading.
	            	case UPDATE_THREE:
	            		mLoadMask.stopLoad();
	            		updateArrayList();
	            		break;
	            	case UPDATE_ONE:
	            		// creatImg must run first, because prepare's selection listener clears
	            		// linearLayout and linearLayout1, which creatImg sets.
	            		creatImg();
	            		prepare();
	            		break;
	            	case LOAD_FAIL:
	            		mLoadMask.stopLoad();
	            		Toast.makeText(OnlinePlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
	            		break;
	            }
	    		super.handleMessage(msg);
	    	}
	    };
	    private LinearLayout linearLayout1;
		public void prepare() {
			// Looked up inside imageView, not through the activity.
			mGallery = (Gallery) imageView.findViewById(R.id.home_gallery);
			mGalleryAdapter = new GalleryAdapter(this,mAdList);
			mGallery.setAdapter(mGalleryAdapter);
			mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(OnlinePlayerActivity.this,OnlineAdvContentActivity.class);
					// Each ad row needs an "id"; it is passed as a string extra.
					intent.putExtra("id", mAdList.get(position).get("id").toString());
					startActivity(intent);
					TabHostAnim.set( R.anim.right_in, R.anim.no_move);
				}
			});
			mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The indicator row is rebuilt with one dot per ad, and the selected one uses
					// the "no" drawable. With 3 ads and position = 1 the dots are on, no, on.
					linearLayout.removeAllViews();
					linearLayout1.removeAllViews();
					for (int i = 0; i < mAdList.size(); i++) {
						linearLayout = new LinearLayout(OnlinePlayerActivity.this);
						ImageView	image = new ImageView(OnlinePlayerActivity.this);
						linearLayout.setPadding(5,5,5,5);
						if (i == position) {
							image.setBackgroundResource(R.drawable.no);
						} else {
							image.setBackgroundResource(R.drawable.on);
						}
						linearLayout.addView(image);
						linearLayout1.addView(linearLayout);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		
		private void creatImg(){
			linearLayout1 = (LinearLayout) imageView.findViewById(R.id.linearLayout1);
			// One dot per ad, with the first marked "no" to match the gallery's first item; 4 ads
			// give no, on, on, on.
			for (int i = 0; i < mAdList.size(); i++) {
				linearLayout = new LinearLayout(this);
				ImageView image = new ImageView(this);
				linearLayout.setPadding(5,5,5,5);
				if (i == 0) {
					image.setBackgroundResource(R.drawable.no);
				} else {
					image.setBackgroundResource(R.drawable.on);
				}
				linearLayout.addView(image);
				linearLayout1.addView(linearLayout);
		}
		}
	private void initDate() {
		// Makes a fresh list and adapter each call, dropping any rows shown before.
		mPlayerList = new ArrayList<HashMap<String, Object>>();
		String[] keys = { "listener", "singer" };
		mAdapter = new LoaderAdapter(this, mPlayerList, new int[] { R.id.count, R.id.playerName },
				keys, new String[] { "icon_url" }, new int[] { R.id.face }, R.drawable.icon_singer_default,
				R.layout.horizontall_list);
		mListView.setAdapter(mAdapter);
	}
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}
	@Override
	public void onSensorChanged(SensorEvent arg0) {
	}
	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	/**
	 * 更新数组
	 */
	private void updateArrayList(){
		// An empty singer page only shows the no-more toast.
		if(mList.size()!= 0){
			int count = mList.size();
			for(int i = 0 ; i < count; i++){
				mPlayerList.add(mList.get(i));
			}
			mList.clear();
			mList = null;
			mAdapter.notifyDataSetChanged();
			
		}else{
			Toast.makeText(this, R.string.xlistview_footer_hint_no, Toast.LENGTH_LONG).show();

		}
	}
	
	protected Runnable runnable = new Runnable(){
		@Override
		public void run() {
			try {
				String[] keys ={"listener","singer","icon_url","index"};
				mList = new ArrayList<HashMap<String,Object>>();
				mList = serverAccess.getPlayerListAtFirstPage(keys);
				// Sent before the ad fetch so the singers show while the ads load.
				sendMessage(UPDATE_THREE);
				mAdList = new ArrayList<HashMap<String,Object>>();
				String[] Keys = {"id","mid","state","icon_url","code"};
				mAdList = serverAccess.getListAdv("4",Keys);
				// Sent only if both fetches succeed.
				sendMessage(UPDATE_ONE);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};

}
