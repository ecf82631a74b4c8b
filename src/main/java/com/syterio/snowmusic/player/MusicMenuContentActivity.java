/*
 * Shows the songs of one named playlist, attaches cover URLs taken from download records, and
 * hands the list to the music player. onResume reloads everything from the database each time,
 * using the static name the caller sets beforehand. It builds two lists in the same order: the
 * maps in mp3Infos, which the adapter shows, and the Mp3Info objects in mp3info, which go to
 * MusicPlayer. A list position therefore means the same song in both lists, and a delete removes
 * that index from both. Tapping a row plays that song, the play button starts at a random song,
 * and each row has a "more" panel with add and delete buttons.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MusicMenuContentActivity extends Activity {
	
	/**
	 * Both play paths set this to "MusicMenuContentActivity" just before they start
	 * MusicPlayerActivity.
	 */
	public static String formActivity = ""; 
	
	private ListView listView;
	private MyAdapter adapter;
	private LinearLayout musicPlayBtn,musicAddBtn;
	private TextView headText;
	private ImageButton breakBtn;
	private RelativeLayout headView;
	
	private ArrayList<Mp3Info> mp3info ; 
	private ArrayList<HashMap<String,Object>> array;
	
	/**
	 * Playlist name, read in onResume for the header text and the database query, and passed on by
	 * the add button. It must be set before this activity resumes.
	 */
	public static String name;
	/**
	 * Rows of the current playlist, with keys such as "musicName", "playerName", "duration",
	 * "size" and "url", plus the "imgUrl" key added in setListView. The adapter holds this same
	 * list object, so removals from it show in the list.
	 */
	public static List<HashMap<String,Object>> mp3Infos;
	
	private static ImageLoader mImageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_menu_content);
		init();
		setOnClick();
	}
	
	@Override
	protected void onResume() {
		// The list is rebuilt on every resume rather than once in onCreate, so songs added through
		// AddToMenuActivity appear on return.
		headText.setText(name);
		setListView();
		super.onResume();
	}
	
	private void init(){
		mImageLoader = new ImageLoader(this);
		listView = (ListView)findViewById(R.id.music_menu_list);
		musicPlayBtn = (LinearLayout)findViewById(R.id.music_menu_play);
		musicAddBtn = (LinearLayout)findViewById(R.id.music_menu_add);
		headView = (RelativeLayout)findViewById(R.id.headLay);
		headText = (TextView)headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton)headView.findViewById(R.id.breakBtn);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnTouchListener(listTouch);
	}
	
	private void setListView(){
		try{
			DatabaseUtil databaseUtil = new DatabaseUtil(this);
			mp3Infos = databaseUtil.queryMusicMenuList(name);
			// Each row first gets "imgUrl" = "", so that the toString calls on that key later
			// always find a value.
			for(int i = 0;i < mp3Infos.size();i++){
				mp3Infos.get(i).put("imgUrl", "");
			}
			// Each download record whose "name" equals a row's "musicName" gives that row its
			// "icon_url". For example, a row titled A and a download named A give row A that URL,
			// while rows with no match keep "".
			array = databaseUtil.getDownload(-1,1);
			if(array.size() !=0){
				for(int i = 0;i < array.size();i++){
					for(int j = 0;j < mp3Infos.size();j++){
						if(mp3Infos.get(j).get("musicName").equals(array.get(i).get("name"))){
							mp3Infos.get(j).put("imgUrl", array.get(i).get("icon_url"));
						}else if(mp3Infos.get(j).get("imgUrl").equals("")){
							mp3Infos.get(j).put("imgUrl", "");
						}
					}
				}
			}
			
			// Built in the same order as mp3Infos, so the row position from a click and the random
			// position both index the right Mp3Info.
			mp3info = new ArrayList<Mp3Info>();
			//循环初始化新的音乐对象 并且加入到数组里面
			for(int i = 0;i < mp3Infos.size();i++){
				Mp3Info mp3 = new Mp3Info();
				if(mp3Infos.get(i).get("album") != null){
					mp3.setAlbum(mp3Infos.get(i).get("album").toString());
				}
				mp3.setArtist(mp3Infos.get(i).get("playerName").toString());
				// Duration and size are parsed from their string form. If a parse fails, the
				// exception ends setListView before a new adapter is set.
				mp3.setDuration(Long.parseLong(mp3Infos.get(i).get("duration").toString()));
				mp3.setSize(Long.parseLong(mp3Infos.get(i).get("size").toString()));
				mp3.setTitle(mp3Infos.get(i).get("musicName").toString());
				mp3.setUrl(mp3Infos.get(i).get("url").toString());
				// The image URL is set only when some download records exist; otherwise the
				// Mp3Info keeps its default.
				if(array.size()!=0){
					mp3.setImageUrl(mp3Infos.get(i).get("imgUrl").toString());
				}
				
				mp3info.add(mp3);
			}
			
			// The adapter receives the mp3Infos object itself, so deletes that go through it
			// change the shared static list.
			adapter = new MyAdapter(MusicMenuContentActivity.this, mp3Infos,
					R.layout.native_music_list, new String[] { "musicName", "playerName" },
					new int[] { R.id.musicName, R.id.playerName });
			listView.setAdapter(adapter);
		}catch(Exception e){}
	}
		
	private void setOnClick(){
		
		musicAddBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MusicMenuContentActivity.this,AddToMenuActivity.class);
				intent.putExtra("name", name);
				NativeMusicManageActivity.activityName = "MusicMenuContentActivity";
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		musicPlayBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// count is the row count at construction and is refreshed after each delete. Zero
				// means an empty playlist, so nothing starts.
				if(adapter.count>0){
					Intent intent = new Intent(MusicMenuContentActivity.this,MusicPlayerActivity.class);	
					formActivity = "MusicMenuContentActivity";
					new MusicPlayer(MusicMenuContentActivity.this );
					MusicPlayer.setMp3Info(mp3info);
					//生成随机数对象
					Random random = new Random();
					//设置随机数范围
					int min = 0;
				    int max = mp3Infos.size();
			        //随机数初始化
				    int position = random.nextInt(max) % (max - min + 1) + min; 
				    MusicPlayer.position = position;
					MusicPlayer.MUSCI_MSG = 1;
					// Only this path sets the play order. A row tap keeps whatever order was set
					// before.
					MusicPlayer.PLAY_ORDER = 1;
					MusicPlayerActivity.isOnline = false;
					startActivity(intent);
					overridePendingTransition(R.anim.bottom_in, android.R.anim.fade_out);
				}
			}
		});
		
		// The back arrow and the BACK key both go to activity 0 of the parent. The cast means this
		// activity must run inside MyTabHost.
		breakBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyTabHost)getParent()).returnToActivity(0);
			}
		});
	}
	
	//ListView触摸事件
	private View.OnTouchListener listTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list closes an open more panel. Returning false lets the list
				// still scroll and handle clicks.
				adapter.hideMore();
				return false;
			}
		};
	
	//ListView点击事件
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The row position is used directly as the index into mp3info. No header is added
				// to this list, so row and song indexes match.
				MusicPlayerActivity.isOnline = false;
				Intent intent = new Intent(MusicMenuContentActivity.this, MusicPlayerActivity.class);
				formActivity = "MusicMenuContentActivity";
				new MusicPlayer(MusicMenuContentActivity.this );
				MusicPlayer.setMp3Info(mp3info);
				MusicPlayer.position = position;
				MusicPlayer.MUSCI_MSG = 1;
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_in, android.R.anim.fade_out);
			}
		};
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				((MyTabHost)getParent()).returnToActivity(0);
				return true;}
			return super.onKeyDown(keyCode, event);
		}
	
		/**
		 * Adapter over mp3Infos that inflates rows with title, artist, cover and a hidden more
		 * panel. At most one panel is open at a time, tracked in mLastMore.
		 */
		private class MyAdapter extends BaseAdapter {

			private List<HashMap<String, Object>> mItemList;	// 数据列表

			private int layout;			// 布局layout的id
			private String[] mKeys;		// 与布局一一对应的，从HashMap中提取数据的键名数组
			private int[] ids;			// 与布局一一对应的，填充数据的控件id数组
			private Context mContext;	// 上下文环境
			private View mLastMore;		// 保存前一次点开More的页面
			/**
			 * Row count read by the activity's play button. It is set at construction and updated
			 * after a delete.
			 */
			int count = 0;
			
			/**
			 * 构造函数
			 * 
			 * @param context
			 *            上下文环境
			 * @param mItemList
			 *            数据列表对象
			 * @param layout
			 *            布局layout的id
			 * @param mKeys
			 *            与布局一一对应的，从HashMap中提取数据的键名数组
			 * @param ids
			 *            与布局一一对应的，填充数据的控件id数组，注意顺序和类型必须一一对应
			 */
			public MyAdapter(Context context,
					List<HashMap<String, Object>> mItemList, int layout,
					String[] mKeys, int[] ids) {
				this.mItemList = mItemList;
				if (mItemList == null) {
					count = 0;
				} else {
					count = mItemList.size();
				}

				this.layout = layout;
				this.mKeys = mKeys;
				this.ids = ids;
				this.mContext = context;
				this.mLastMore = null;
			}

			@Override
			public int getCount() {
				// Reads the list size live, so a removal shows once notifyDataSetChanged is
				// called.
				return mItemList.size();
			}

			@Override
			public Object getItem(int position) {
				return mItemList.size();
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A fresh row is inflated on every call instead of reusing convertView, so each
				// row starts with its panel hidden.
				View view = LayoutInflater.from(mContext).inflate(layout, null);
				
				HashMap<String, Object> map = mItemList.get(position);
				String musicName = (String) map.get("musicName");
				String playerName = (String) map.get("playerName");
				TextView musicNameText = (TextView) view.findViewById(R.id.musicName);
				TextView playerNameText = (TextView) view.findViewById(R.id.playerName);
				musicNameText.setText(musicName);
				playerNameText.setText(playerName);
				ImageView playerImg = (ImageView) view.findViewById(R.id.playerImg);
				// Covers load only when download records exist. icon_music_default is the
				// placeholder image.
				if(array.size()!=0){
					mImageLoader.DisplayImage(map.get("imgUrl").toString(), playerImg,false,R.drawable.icon_music_default);
				}
				System.out.println("---------------"+map.get("imgUrl").toString());
				// 1.绑定按钮事件
				ImageView imgMore = (ImageView) view.findViewById(R.id.moreImg);
				if (imgMore != null) {
					// 1.1 绑定按钮事件
					View moreView = view.findViewById(R.id.music_more_layout);
					// The tags link the parts: the panel holds its position, the more icon holds
					// its panel, and both buttons hold the position. This lets one shared listener
					// of each kind find its row.
					moreView.setTag(position);
					imgMore.setTag(moreView);
					imgMore.setOnClickListener(moreOnClickListener);

					// 1.2 隐藏More区域
					moreView.setVisibility(View.GONE);

					// 1.3 绑定更多区域的具体事件
					Button btnAdd = (Button) moreView.findViewById(R.id.native_music_btn_add);
					Button btnDel = (Button) moreView.findViewById(R.id.native_music_btn_del);

					btnAdd.setTag(position);
					btnDel.setTag(position);

					btnAdd.setOnClickListener(AddOnClickListener);//添加功能
					btnDel.setOnClickListener(DelOnClickListener);//删除功能
				} 
				return view;
			}
			
			// 点击按钮事件
			private View.OnClickListener moreOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 1.先把上次点开More的区域改变为隐藏
					View moreView = (View) v.getTag();
					if(mLastMore != null){
						mLastMore.setVisibility(View.GONE);	
					}
					
					AnimaAccess anim = new AnimaAccess(MusicMenuContentActivity.this);
					// Fades the panel in from fully transparent to opaque over 200 ms.
					Animation alphaAnimation = anim.alphaAnimation(0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f,200,false);
					moreView.startAnimation(alphaAnimation);
					
					moreView.setVisibility(View.VISIBLE);

					// 3.记录上次都点开More区域
					mLastMore = moreView;
				}
		};
		
		//添加功能
		private View.OnClickListener AddOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				ServerAccess.activityName = "MusicMenuContentActivity";
				// EditAddTo gets a list of just this song, with noList holding "0", through static
				// fields of EditListMusicActivty.
				HashMap<String,Object> item = mp3Infos.get(position);
				EditListMusicActivty.mp3list = new ArrayList<HashMap<String,Object>>();
				EditListMusicActivty.mp3list.add(item);
				EditListMusicActivty.noList = new ArrayList<String>();
				EditListMusicActivty.noList.add("0");
				Intent mIntent = new Intent(MusicMenuContentActivity.this, EditAddTo.class);
				startActivity(mIntent);
				// mLastMore is this button's own panel, opened by the click that showed the
				// button.
				mLastMore.setVisibility(View.GONE);
			}
		};
		
		//删除功能
		private View.OnClickListener DelOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				// The panel closes right away, before the user answers the dialog.
				dialog(position);
				mLastMore.setVisibility(View.GONE);				
			}
		};
		
		//为ListView的隐藏More功能匹的方法
		public void hideMore(){
			if(mLastMore != null){
				mLastMore.setVisibility(View.GONE);
				mLastMore = null;
			}
		}
		
		protected void dialog(final int position) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MusicMenuContentActivity.this);
			builder.setMessage("确定要删除该歌曲吗?");
			builder.setTitle("提示");
			//添加确定按钮
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String,Object> map = mp3Infos.get(position);
					DatabaseUtil db = new DatabaseUtil(MusicMenuContentActivity.this);
					// The row is deleted from the database by the playlist name in the header and
					// the song title.
					db.deleteMusicInMenu(headText.getText().toString(), map.get("musicName").toString());
					// Removing the same index from both lists keeps them aligned. For example,
					// deleting position 2 of 5 moves the songs at 3 and 4 to 2 and 3 in both
					// lists.
					mp3Infos.remove(position);
					// 播放列表与显示列表保持一致
					mp3info.remove(position);
					// Keeps count current, so the play button does nothing after the last song is
					// deleted.
					count = mp3Infos.size();
					MyAdapter.this.notifyDataSetChanged();
					Toast.makeText(MusicMenuContentActivity.this, "删除成功!", Toast.LENGTH_LONG).show();
				}
			});
			//添加取消按钮
			builder.setNegativeButton("取消", null);
			//生成前面设置的所有东西,并显示在屏幕上
			builder.create().show();
		}
	}
}
