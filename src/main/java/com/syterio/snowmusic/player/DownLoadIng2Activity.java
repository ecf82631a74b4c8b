/*
 * Shows the downloads still in progress, which are held by the shared download manager in
 * GlobalValue, and lets the user start all of them, pause or resume one, delete one, or open the
 * edit screen. onResume registers mInterface with the manager, rebuilds the list from the
 * manager's data and updates the two tab counters. onPause unregisters it, so progress callbacks
 * reach this screen only while it is visible. Progress reports go straight into the row maps and
 * the stored row views through the adapter, while a finished download is posted to the handler,
 * which rebuilds the list and the counters. The adapter remembers the one open "more" panel, so
 * opening another panel or touching the list closes it.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.interfaces.DownloadInterface;
import com.syterio.snowmusic.player.interfaces.MoreInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownLoadIng2Activity extends Activity {
	/**
	 * Replaced on every setListView call. Its row maps are read for name, singer and index, get
	 * pro and pro_max from setPro, and get the drawn row itself under view.
	 */
	public static ArrayList<HashMap<String, Object>> downLoadList ;//下载列表
	private MyAdapter mAdapter ;	
	private View mAllDownLay,mEditLay ;
	private ListView listView ;
	private View lineLay ;
	
	private List<Mp3Info> downMusicInfos;//封装音乐信息列表	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_ing);
		init() ;
	}
	//列表触摸事件
	private OnTouchListener listTouch = new OnTouchListener() 
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the list closes an open panel. Returning false leaves the event to the
			// list, so scrolling and item handling still happen.
			mAdapter.hideMore() ;
			return false;
		}
	};		
	//控件点击事件
	private OnClickListener onClickListener =new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			
			case R.id.download_alldown_lay:
				GlobalValue.g_DownloadManager.allStart() ;
				Toast.makeText(DownLoadIng2Activity.this, R.string.all_start, Toast.LENGTH_SHORT).show();
				break;
				
			case R.id.native_edit_lay:
				// Builds a fresh song list from the rows, taking each id from the row's index key,
				// and hands it over through the edit screen's static field, not the intent. A row
				// with a missing value or a non-numeric index ends the loop, and the songs built
				// so far are still passed on.
				downMusicInfos = new ArrayList<Mp3Info>();// 歌曲信息列表	
				try 
				{
					for(int i = 0; i < downLoadList.size();i++) 
					{
						Map<String, Object> map = downLoadList.get(i);
						Mp3Info mp3Info = new Mp3Info();// Mp3Info
						mp3Info.setTitle(map.get("name").toString());
						mp3Info.setArtist(map.get("singer").toString());
						mp3Info.setId(Long.parseLong(map.get("index").toString()));
						downMusicInfos.add(mp3Info);
					}
				} catch (Exception e) 
				{					
				}
				EditListMusicActivty.mp3Infos = downMusicInfos ;					
				Intent intent = new Intent(DownLoadIng2Activity.this, EditListMusicActivty.class);
				intent.putExtra("activityName", "Downloadding");
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;				
			}
		}
	};
	@Override
	protected void onPause() 
	{
		try {
			// Clearing the callback while paused keeps progress reports away from this screen's
			// adapter until onResume registers it again.
			GlobalValue.g_DownloadManager.setInterFace(null);
		} catch (Exception e) 
		{
		}
		
		super.onPause();
	}
	@Override
	protected void onResume() {
		try {
			// Registers the callback, then rebuilds the list and the counters. An exception at any
			// step is swallowed and skips the steps after it.
			GlobalValue.g_DownloadManager.setInterFace(mInterface);
			setListView();		
			initCount();
		} catch (Exception e) 
		{
			
		}	
		super.onResume();
	}
	/**
	 * Writes "downloading (n)" from the manager's task count and "downloaded (n)" from the
	 * database count into the two static labels of DownLoadTab. Any exception leaves the labels
	 * unchanged.
	 */
	private void initCount() 
	{
		try 
		{
			DatabaseUtil databaseUtil = new DatabaseUtil(this);		
			String strDownding = "下载中("+GlobalValue.g_DownloadManager.getSize()+")";
			String strDownOver = "已下载("+databaseUtil.getDownloadSize()+")";
			DownLoadTab.DownLoadIng.setText(strDownding);
			DownLoadTab.DownLoadOver.setText(strDownOver);				
		} catch (Exception e) 
		{
		}
	}	
	/*
	 * 初始化
	 */
	public void init() {
		// The footer and the touch listener are set up once here. The adapter itself is only
		// attached later, in setListView.
		listView = (ListView) findViewById(R.id.downloading_list);
		mAllDownLay = findViewById(R.id.download_alldown_lay);		
		mEditLay = findViewById(R.id.native_edit_lay);
		listView.setDivider(null);
		
		mAllDownLay.setOnClickListener(onClickListener);		
		mEditLay.setOnClickListener(onClickListener);
		
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		listView.addFooterView(lineLay);
		listView.setOnTouchListener(listTouch);
	}
	/*
	 * 给ListView绑定值
	 */
	private void setListView() 
	{		
		// A copy: the download thread changes the manager's list before the handler tells this one.
		downLoadList = new ArrayList<HashMap<String, Object>>(GlobalValue.g_DownloadManager.getDataList()) ;
		// A new adapter replaces the old one on each rebuild, so the old adapter's record of an
		// open panel is dropped with it.
		mAdapter = new MyAdapter(this,downLoadList);
		listView.setAdapter(mAdapter);
		int count = downLoadList.size() ;
		int length ;
		// Copies each task's length and progress from the manager into the row with the same
		// index, so row i must match task i. No row view exists yet, so setPro only stores the raw
		// numbers for getView to read.
		for(int i = 0 ; i < count ; i ++)
		{
			length = GlobalValue.g_DownloadManager.getLength(i);
			mAdapter.setPro(i,length, GlobalValue.g_DownloadManager.getPro(i));
		}
	}	
	/*
	 * 适配器
	 */
	private class MyAdapter extends BaseAdapter 
	{
		private ArrayList<HashMap<String, Object>> list;
		private LayoutInflater mInflater;
		private View mLastMore ;
		private MoreInterface moreInterface ;
		public MyAdapter(Context context, ArrayList<HashMap<String, Object>> list) 
		{			
			this.list = list;
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.size();
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		/*
		 * 设置进度条
		 */
		public void setPro(int index, int length,int now) 
		{
	        // Progress is stored as strings because getView parses it back. Once the row has been
	        // drawn, its bar is updated in place with both values divided by 100; for example,
	        // length 250000 and now 50000 give max 2500 and progress 500.
	        Map<String, Object> map = list.get(index);
	        map.put("pro", Integer.toString(now));
	        map.put("pro_max", Integer.toString(length));
	        
	        View view = (View)map.get("view");	        
	        if (null != view)
	        {
	        	ProgressBar bar = (ProgressBar)view.findViewById(R.id.bar);
	        	bar.setMax(length/100);
	        	bar.setProgress(now/100);
	        }
	    }
		@Override 
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call. It is saved in the row map under view so
			// that setPro can reach its bar later.
			convertView = mInflater.inflate(R.layout.download_ing_list, null);
			TextView nameTextView = (TextView) convertView.findViewById(R.id.musicName);
			TextView playerTextView = (TextView)convertView.findViewById(R.id.playerName);
			Map<String, Object> map = list.get(position);
			
			nameTextView.setText(map.get("name").toString());
			playerTextView.setText(map.get("singer").toString());
			
			ProgressBar bar = (ProgressBar)convertView.findViewById(R.id.bar);
			bar.setMax(Integer.parseInt(map.get("pro_max").toString()));
			bar.setProgress(Integer.parseInt(map.get("pro").toString()));
			map.put("view", convertView);
			
	        ImageView imgMore = (ImageView)convertView.findViewById(R.id.moreImg);
	        if (null != imgMore)
	        {
	        	// The panel carries the row position and the icon carries the panel, so the click
	        	// listener can reach both from the clicked icon.
	        	View moreView = convertView.findViewById(R.id.music_more_lay);
	        	moreView.setTag(position);
	        	imgMore.setTag(moreView);
	        	imgMore.setOnClickListener(moreOnClickListener);
	        	// Drawing a row closes any open panel and forgets it.
	        	if (null != mLastMore)
	        	{
	        		mLastMore.setVisibility(View.GONE);
	        		mLastMore = null ;
	        	}
	        }			
			return convertView;
		}		
		/*
		 * 显示DialogView点击事件
		 */
		private OnClickListener moreOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				View moreView = (View) v.getTag();				
				if (null != mLastMore) //如果其他MoreView正显示,则隐藏
				{
					mLastMore.setVisibility(View.GONE);
				}	
				int position = Integer.parseInt(moreView.getTag().toString()) ;
				Button btnStop = (Button) moreView.findViewById(R.id.onDownload_btn_stop);				
				Button btnDel = (Button) moreView.findViewById(R.id.onDownload_btn_del);				
				btnStop.setTag(position);
				btnDel.setTag(position);				
				btnStop.setOnClickListener(stopOnClickListener);
				btnDel.setOnClickListener(delOnClickListener);
				// The button image follows the manager's state: a running task shows
				// btn_download_start and a stopped one shows btn_download_close.
				// stopOnClickListener swaps the images the same way when it toggles the task.
				if(GlobalValue.g_DownloadManager.getStartState(position)) {
					btnStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_start));
				}
				else {
					btnStop.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_close));
				}
				AnimaAccess anim = new AnimaAccess(DownLoadIng2Activity.this);
				moreView.startAnimation(anim.alphaAnimation(0.0f, 1.0f, 1.0f,0.0f, 0.0f, 0.0f,200, false));
				moreView.setVisibility(View.VISIBLE);			
				// Remembering this panel lets hideMore, the next icon click and the two buttons
				// close it.
				mLastMore = moreView ;	
			}
		};	
		/*
		 * 暂停和开始下载按钮事件
		 */
		private OnClickListener stopOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				int position = Integer.parseInt(v.getTag().toString());
				// Toggles the task at this position in the manager: a running task is stopped and
				// a stopped one is started, and the button image changes to match.
				if(GlobalValue.g_DownloadManager.getStartState(position)) {
					GlobalValue.g_DownloadManager.stop(position);
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_close));
				}
				else {
					GlobalValue.g_DownloadManager.start(position);
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_start));
				}
				// mLastMore is the panel this button sits in, set when moreOnClickListener opened
				// it.
				mLastMore.setVisibility(View.GONE);
			}
		};
		/*
		 * 删除下载任务按钮事件
		 */
		private OnClickListener delOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				int position = Integer.parseInt(v.getTag().toString());	
				dialog(position);
				mLastMore.setVisibility(View.GONE);
			}
		};	
		/**
		 * 询问是否删除该下载
		 */
		protected void dialog(final int position) {
			// The dialog is built on GlobalValue.mParentContext rather than on this activity.
			// Confirming deletes the task at this position in the manager and then rebuilds the
			// list and the counters, so the row positions line up with the manager again.
			Builder builder = new AlertDialog.Builder(GlobalValue.mParentContext);
			builder.setMessage("确定要删除该下载吗?");
			builder.setTitle("提示");
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {                   				
					GlobalValue.g_DownloadManager.deleteDown(position);		        
		        	setListView();
		        	initCount();
				}
			});
			
			builder.setNegativeButton("取消", null);
			builder.create().show();
		}			
		public void hideMore() 
		{
			if(null != mLastMore)
			{
				mLastMore.setVisibility(View.GONE);		
				mLastMore = null ;
			}			
		}
	}
	/*
	 * 下载接口回调
	 */
	private DownloadInterface mInterface = new DownloadInterface() 
	{
		@Override
		public void downloadding(int index, int now, int length, boolean stopped) 
		{
			// Runs for each progress report from the manager and updates the row map and, if the
			// row has been drawn, its bar.
			mAdapter.setPro(index,length, now);
		}
		@Override
		public void downloadOver(int index, int length, String path) 
		{		
			// Completion is posted to the handler rather than handled here, because the rebuild
			// replaces the adapter and its views. The index placed in what is never read by the
			// handler.
			Message msg = new Message();
			msg.what = index;
			handler.sendMessage(msg);
		}
	};
	/*
	 * 处理下载消息
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			// Any message at all causes a full rebuild of the list and both counters.
			setListView();
			initCount();
			super.handleMessage(msg);
		}
	};
}
