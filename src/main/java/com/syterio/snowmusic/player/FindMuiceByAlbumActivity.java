/*
 * Shows an album's songs from an online service in a list that loads more on demand, and opens the
 * player on a tapped song. onCreate registers the request URL, binds an empty list to
 * OnlineListAdapter, and starts a thread that runs runnable for page 0. That thread fills mTmpList
 * and posts UPDATE_DATA or LOAD_FAIL to handler. On the main thread, handler then either appends
 * the page to mMusicList or steps mPage back, and ends the load-more state. onLoadMore waits a
 * second, advances mPage and starts another thread with the same runnable.
 */
package com.syterio.snowmusic.player;

import android.annotation.SuppressLint;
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
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.interfaces.MoreInterface;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public class FindMuiceByAlbumActivity extends Activity implements XListView.IXListViewListener{
	private final int UPDATE_DATA = 0;// 更新数据
	private final int LOAD_FAIL = 1;

	private XListView listView;
	private RelativeLayout headView;
	private TextView headText;
	private ImageButton breakBtn;
	private View lineLay;

	/**
	 * The adapter holds this same list object, so pages are appended in place rather than the list
	 * being replaced.
	 */
	private ArrayList<HashMap<String, Object>> mMusicList;
	private OnlineListAdapter mAdapter;
	private Handler mHandler;
	private Thread accThread;
	private ServerAccess serverAccess;

	/**
	 * Hand-off buffer from the network thread to the main thread; it is set to null after each
	 * merge.
	 */
	private ArrayList<HashMap<String, Object>> mTmpList;
	/**
	 * Page to request: 0 for the first load, raised by onLoadMore and lowered again on failure.
	 */
	private int mPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which is why it is the first call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_special_content);
		init();
		initGlobalValue();

		setListView();

		// The first page is fetched off the main thread; results come back through handler.
		accThread = new Thread(runnable);
		accThread.start();
	}
	public void init() {
		mHandler = new Handler();
		serverAccess = new ServerAccess(this);
		listView = (XListView) findViewById(R.id.my_collect_single_list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		headView = (RelativeLayout) findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);
		listView.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		listView.addFooterView(lineLay, null, false);
		listView.setOnTouchListener(listTouch);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
															int position, long id) {
				Intent intent = new Intent(FindMuiceByAlbumActivity.this, MusicPlayerActivity.class);
				// Passes the player the live list and the tapped position through static fields.
				MusicPlayerActivity.mOlineMusicList = mMusicList;
				MusicPlayer.position = position;
				MusicPlayerActivity.isOnline = true;
				startActivity(intent);
			}
		});
	}



	private void setListView() {
		mMusicList = new ArrayList<HashMap<String, Object>>();

		String[] from = { "name", "singer" };

		int[] to = { R.id.musicName, R.id.playerName };
		String[] icon = {"icon_url"};

		int[] face = {R.id.face};

		mAdapter = new OnlineListAdapter(this, mMusicList,
				to, from, icon, face, R.drawable.icon_music_default,R.layout.online_special_content_list);
		mAdapter.addInterfaceOnMore(mMoreInterface);
		listView.setAdapter(mAdapter);
	}
	/**
	 * 对链接和唯一标识和判断添加到全局静态变量中
	 */
	private void initGlobalValue() {
		GlobalValue.initSDAddr();

		//  添加链接
		GlobalValue.addUrl("album_music_list",
				"http://www.tunebox.example/mobile_api/album_music_list.php");
	}

	//更新列表
	private void sendMessage(int msgId) {
		Message msg = new Message();
		msg.what = msgId;
		handler.sendMessage(msg);
	}

	private void updateArrayList() {
		if (mMusicList != null) {
			// Copies each fetched row, then drops the buffer; a page of 10 rows on top of 20
			// leaves 30 shown.
			int count = mTmpList.size();
			for(int i=0; i<count; i++) {
				mMusicList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
		}

		mAdapter.notifyDataSetChanged();
	}


	private View.OnTouchListener listTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mAdapter.hideMore();
			// Returning false lets the list still scroll and handle clicks after the menu is
			// hidden.
			return false;
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.breakBtn:
					finish();
					break;
			}
		}
	};



	// ----------handler thread--------------------

	protected Runnable runnable = new Runnable() {
		public void run() {
			try {
				// Keys read from each returned item; "name" and "singer" fill the row text and
				// "icon_url" fills its image.
				String[] nKey = {"name", "singer", "index", "file", "icon_url"};
				// 获取数据 page
				mTmpList = new ArrayList<HashMap<String, Object>>();
				String index="25";
				String singer = "南措";
				mTmpList = serverAccess.getAlbumMusicList(nKey, index,singer, mPage, "");
				// The network thread only fills mTmpList; merging happens on the main thread.
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};
	// 更多菜单中下载和收藏的点击事件
	private MoreInterface mMoreInterface = new MoreInterface() {

		@Override
		public void OnClickDownload(int p) {
			Toast.makeText(FindMuiceByAlbumActivity.this,
					"click download " + Integer.toString(p),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void OnClickConllect(int p, Boolean isAdd) {
			Toast.makeText(FindMuiceByAlbumActivity.this,
					"click conllect " + Integer.toString(p),
					Toast.LENGTH_SHORT).show();
		}
	};


	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_DATA:
					updateArrayList();
					// The load-more indicator is stopped after both success and failure.
					onLoad();
					break;
				case LOAD_FAIL:
					// The failed page is fetched again by the next load-more.
					mPage--;
					onLoad();
					Toast.makeText(FindMuiceByAlbumActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
					break;
			}
			super.handleMessage(msg);
		}
	};


// ----------handler thread end--------------------

	private void onLoad() {
		listView.stopLoadMore();
	}




	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Waits one second, then advances the page; after the first load, this requests page 1.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPage = mPage + 1;
				accThread = new Thread(runnable);
				accThread.start();
			}
		}, 1000);
	}

}
