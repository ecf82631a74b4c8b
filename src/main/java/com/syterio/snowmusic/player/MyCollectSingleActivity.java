/*
 * Shows the user's collected songs, loaded from the server one page at a time, in a pull-to-load
 * list where each song can be played, downloaded or removed from the collection. onResume restarts
 * from page 0 only when GlobalValue.bCollect is set, then clears that flag. getConllect fetches
 * one page on a worker thread and appends it on the UI thread, and onLoadMore moves to the next
 * page after a one-second delay. Removing a collected song deletes it locally, drops the row at
 * once, and tells the server on a separate thread.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.syterio.snowmusic.adapter.ConllectAdapter;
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

public class MyCollectSingleActivity extends Activity implements
		SensorEventListener, XListView.IXListViewListener {

	private XListView listView;
	private RelativeLayout headView;
	private TextView headText;
	private ImageButton breakBtn;
	private ConllectAdapter mAdapter;
	private View lineLay;
	private ArrayList<HashMap<String, Object>> mDataList;
	private ArrayList<HashMap<String, Object>> mTmpList;
	private LoadMask mLoadMask;
	
	/**
	 * Zero-based page number for getConllect. It goes up before each load-more and back down when
	 * the fetch fails.
	 */
	private int mPage = 0;		// 在线数据分页
	/**
	 * Collection index of the last removed song. The UI thread writes it before starting
	 * delRunnable, which reads it.
	 */
	private int index;
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collect_single);
		init();
		mLoadMask = new LoadMask(this);
	}
	
	@Override
	protected void onResume() {
		// When the flag is false, returning here keeps the current list and page. mAdapter already
		// exists, because init runs in onCreate before onResume.
		if (GlobalValue.bCollect == true) {
			mPage = 0;
			if (mDataList == null) {
				mDataList = new ArrayList<HashMap<String, Object>>();
			} else {
				mDataList.clear();
			}

			if (mTmpList != null) {
				mTmpList.clear();
			}
			// Notifying after the clear empties the list on screen before the new page arrives.
			mAdapter.notifyDataSetChanged();

			getConllect(); // 获取数据
			GlobalValue.bCollect = false;
		}
		super.onResume();
	}

	public void init() {
		mHandler = new Handler();
		listView = (XListView) findViewById(R.id.my_collect_single_list);
		headView = (RelativeLayout) findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		listView.setPullLoadEnable(true);// 启用上拉加载更多
		listView.setXListViewListener(this);
		// The footer is added before setListView sets the adapter, the order older ListView
		// versions require. It takes no clicks, as it is no song.
		listView.addFooterView(lineLay, null, false);
		breakBtn.setOnClickListener(onClickListener);
		listView.setDivider(null);
		headText.setText("我收藏的单曲");
		listView.setOnTouchListener(listTouch);
		setListView();
	}

	// ListView触摸事件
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
				((MyTabHost) getParent()).returnToActivity(0);
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			((MyTabHost) getParent()).returnToActivity(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 列表适配器
	private void setListView() {
		mDataList = new ArrayList<HashMap<String, Object>>();
		mAdapter = new ConllectAdapter(this, mDataList);
		mAdapter.addInterfaceOnMore(moreInterface);	// 添加下载/收藏接口
		
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(MyCollectSingleActivity.this,MusicPlayerActivity.class);
				// The player receives mDataList itself, and the tapped position is used as the
				// song index.
				MusicPlayerActivity.mOlineMusicList = mDataList;
				MusicPlayer.position = arg2;
				MusicPlayerActivity.isOnline = true;
				MusicPlayer.MUSCI_MSG = 1;
				startActivity(intent);
				TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
			}
		});
	}
	
	private MoreInterface moreInterface = new MoreInterface() {

		@Override
		public void OnClickDownload(int position) {
			HashMap<String, Object> mItem = mDataList.get(position);	// 当前选项内容
			if (mItem != null) {
				DatabaseUtil mDb = new DatabaseUtil(MyCollectSingleActivity.this);
				// 1.如果数据库中已经存在下载项
				if (mDb.haveDownload(Integer.parseInt(mItem.get("index").toString()))) {
					Toast.makeText(MyCollectSingleActivity.this, "已存在该下载!", Toast.LENGTH_LONG).show();
				} else { // 2.不存在，将下载项加入数据库
					GlobalValue.g_DownloadManager.addDownload(mItem);
					Toast.makeText(MyCollectSingleActivity.this, "已加入下载!", Toast.LENGTH_LONG).show();
				}
			}
		}

			@Override
			public void OnClickConllect(int position, Boolean have) {
				// The index is read before the row is removed, while position still points at this
				// song.
				int index = Integer.parseInt(mDataList.get(position).get("index").toString());
				MyCollectSingleActivity.this.index = index;
				DatabaseUtil mDb = new DatabaseUtil(MyCollectSingleActivity.this);
				mDb.deleteConllect(index);
				
				// The server call runs off the UI thread, because it is network work.
				Thread delThread = new Thread(delRunnable);
				delThread.start();
				
				// The row goes away right away, without waiting for the server reply.
				mDataList.remove(position);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(MyCollectSingleActivity.this, "已删除收藏!", Toast.LENGTH_LONG).show();
			}
		};
		
		protected Runnable delRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					ServerAccess mService = new ServerAccess(MyCollectSingleActivity.this);
					mService.delToConllect(index, ServerAccess.uid, new String[0]);
				}catch(Exception e){}
			}
		};
	

	// 获取数据
	private void getConllect() {
		// The mask stays up until onProgressUpdate stops it on the UI thread.
		mLoadMask.startLoad();
		AsyncTask<Integer, Integer, Integer> updateTask = new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					ServerAccess mService = new ServerAccess(MyCollectSingleActivity.this);
					// mTmpList is set on the worker thread and read in onProgressUpdate on the UI
					// thread. If the call throws, it is set to null.
					mTmpList = mService.getConllect(ServerAccess.uid, mPage,
							new String[] { "name", "singer", "music_file", "icon_url", "index" });
				} catch (Exception e) {
					mTmpList = null;
				}
				// The result reaches the UI thread through publishProgress; onPostExecute is not
				// overridden.
				publishProgress(0);
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				mLoadMask.stopLoad();
				onLoad();
				// null means the request failed, so nothing is added, a toast says so and the next
				// load-more fetches the same page again. An empty list means no more pages, and a
				// toast says so.
				if (mTmpList == null || mTmpList.size() == 0) {
					if (mTmpList != null && mTmpList.size() == 0) {
						Toast.makeText(MyCollectSingleActivity.this, "没有收藏的音乐了!", Toast.LENGTH_LONG).show();
					} else {
						mPage--;
						Toast.makeText(MyCollectSingleActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					// New items are appended after the existing rows, in the order the server sent
					// them.
					int count = mTmpList.size();
					for (int i = 0; i < count; ++i) {
						HashMap<String, Object> item = mTmpList.get(i);
						mDataList.add(item);
					}
					mAdapter.notifyDataSetChanged();
					// Only the temporary list is emptied; its items now live in mDataList.
					mTmpList.clear();
					super.onProgressUpdate(values);
				}
			}
		};
		updateTask.execute(0);
	}
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		
	}
	
	

		@Override
		public void onSensorChanged(SensorEvent arg0) {
			
		}
		
		/**
		 * Ends both the pull-to-refresh and the load-more states, and shows the current time as
		 * the refresh time.
		 */
		private void onLoad() {
			listView.stopRefresh();
			listView.stopLoadMore();
			listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		}
		
		@Override
		public void onLoadMore() {
			//加载更多数据
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mPage++;
					getConllect();
				}
			}, 1000);
		}
}
