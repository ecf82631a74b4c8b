/*
 * Lists the songs that MediaUtil finds on the device, opens MusicPlayerActivity for a tapped song
 * or a random one, and gives each row a panel to add the song to a menu or delete it.
 * setListAdpter builds mp3Infos and the static mp3list from the same deduplicated list, so index N
 * in either is the same song. The item listener, the adapter and the delete dialog all depend on
 * that shared indexing. The list is built in onCreate through init and built again in every
 * onResume. Playback choices reach the player only through static fields of MusicPlayer and
 * MusicPlayerActivity, set before startActivity.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.interfaces.MoreInterface;
import com.syterio.snowmusic.player.utils.MediaUtil;
import com.syterio.snowmusic.player.utils.MusicPlayer;
import com.syterio.snowmusic.player.utils.TabHostAnim;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class NativeMusicActivity extends Activity {
	
	/**
	 * Read once when the class is loaded; the delete dialog compares it with MEDIA_MOUNTED before
	 * removing anything.
	 */
	private static String sdState = Environment.getExternalStorageState();// SD卡状态
	private LinearLayout nativeEditLay,musicMenuPlay;
	public ListView listView;							//手机音乐列表
	/**
	 * Static and replaced by each setListAdpter call; each row map holds album, Artist, title,
	 * url, duration, size and imgUrl, with duration and size turned into strings.
	 */
	public static List<HashMap<String, Object>> mp3list;		//用于列表显示的Map表
	private View lineLayout;
	private MyAdapter mAdapter;
	private boolean mSetManageLayView = false;
	private static ImageLoader mImageLoader;
	private List<Mp3Info> mp3Infos;
	
	
	/**手机音乐列表**/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.native_music);
		init();
		
	}
	
	public void init(){
		mImageLoader = new ImageLoader(this);
		listView = (ListView)findViewById(R.id.native_music_list);
		listView.setDivider(null);
		//尾部添加layoutview
		lineLayout = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// The footer is added as not selectable, and there is no header, so list positions equal
		// indexes into mp3Infos and mp3list.
		listView.addFooterView(lineLayout, null, false);
		//设置监听器
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnTouchListener(listTouch);
		nativeEditLay = (LinearLayout)findViewById(R.id.native_edit_lay);
		nativeEditLay.setOnClickListener(onClickListener);
		// Needs listView assigned first, since setListAdpter calls setAdapter on it.
		setListAdpter();
		//播放按钮点击事件
		musicMenuPlay=(LinearLayout) findViewById(R.id.music_menu_play);
		musicMenuPlay.setOnClickListener(onClickListener);

	}
	

	/**
	 * 填充数据并设置列表适配器
	 */
	public void setListAdpter(){
		MediaUtil mediaUtil= new MediaUtil();
		 mp3Infos=mediaUtil.getMp3Infos(this);
		
		//对所获取到的数据进行重复数据的过滤
		HashSet u = new HashSet(mp3Infos);
		mp3Infos.clear();
		mp3Infos.addAll(u);
		
		mp3list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < mp3Infos.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("album", mp3Infos.get(i).getAlbum());	//专辑名
			map.put("Artist", mp3Infos.get(i).getArtist());	//歌手名
			map.put("title",mp3Infos.get(i).getTitle());
			map.put("url",mp3Infos.get(i).getUrl());	//mp3路径地址
			map.put("duration",""+mp3Infos.get(i).getDuration()); //长度
			map.put("size",""+mp3Infos.get(i).getSize()); //文件大小
			map.put("imgUrl", mp3Infos.get(i).getImageUrl());	//图片的URL地址
			mp3list.add(map);
		}
		
		// The adapter keeps a reference to mp3list itself, so later removals from mp3list change
		// what the adapter shows.
		mAdapter = new MyAdapter(this,
				mp3list,
				R.layout.native_music_list,
				new String[]{"title","Artist"},
				new int[]{R.id.musicName,R.id.playerName});
		listView.setAdapter(mAdapter);
	}
	
		@Override
		protected void onResume() {
			// Rebuilds both lists and a new adapter each time the screen returns to the front; on
			// first start this repeats the load init has just done.
			setListAdpter();
			mAdapter.notifyDataSetChanged();
		    super.onResume();
		}
		

	/***
	 * 列表部分的点击事件
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
			
			MusicPlayerActivity.isOnline=false;
			Intent intent = new Intent(NativeMusicActivity.this,MusicPlayerActivity.class);
			// Index straight into mp3Infos, which stays aligned with the rows as noted at the
			// footer.
			Mp3Info mp3Info = mp3Infos.get(position);
			
			String url = mp3Info.getUrl();			//Mp3file里面的URL地址
			intent.putExtra("url",url);
			 
			// These static fields must be set before startActivity, because the player screen
			// receives the song list only through them.
			MusicPlayer.position = position;		//播放位置
			MusicPlayer.MUSCI_MSG=1;
			MusicPlayer.setMp3Info(mp3Infos);		//重新写入播放列表
			NativeMusicActivity.this.startActivity(intent);
			TabHostAnim.set(R.anim.bottom_in,android.R.anim.fade_out);
		}
	};
	
	/*** 点击事件
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
//点击事件编辑
			case R.id.native_edit_lay:
				Intent intent = new Intent(NativeMusicActivity.this,EditListMusicActivty.class);
				// Tells EditListMusicActivty which screen opened it.
				intent.putExtra("activityName", "NativeMusicActivity");
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case R.id.music_menu_play://随机播放列表中的一首
				
				  // The live list size, which deletions on this screen lower. Zero songs means nothing
				  // happens, which also keeps nextInt from receiving 0, since Random.nextInt(0) throws.
				  if (mp3Infos.size()>0) {
					 
					// Sets the same static player fields as a row tap, plus PLAY_ORDER.
					MusicPlayer.PLAY_ORDER=1;
					MusicPlayer.MUSCI_MSG=1;
					
					
					MusicPlayerActivity.isOnline=false;
					 
					Intent intent1 = new Intent(NativeMusicActivity.this,MusicPlayerActivity.class);

					  MusicPlayer mPlayer= new MusicPlayer(NativeMusicActivity.this);
					  mPlayer.setMp3Info(mp3Infos);
				//随机选取播放位置
					Random random = new Random();
					int ran = random.nextInt(mp3Infos.size());
					// ran is already below the size, so this step leaves it unchanged: with 5
					// songs and ran 3, 3 % 6 + 0 = 3.
					ran =  ran % (0 + mp3Infos.size() + 1) + 0;
					// Unlike a row tap, intent1 carries no url extra; the player gets only the
					// static position and list.
					MusicPlayer.position=ran;
					
	NativeMusicActivity.this.startActivity(intent1);
					overridePendingTransition(R.anim.bottom_in,android.R.anim.fade_out);
								  }
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 列表触摸事件
	 */
	private OnTouchListener listTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the list collapses the open more panel; returning false lets the
			// ListView still scroll and handle clicks.
			mAdapter.hideMore();
			return false;
		}
	};
	
	/**
	 * 自定义Adapter 继承BaseAdapter接口
	 */
	private class MyAdapter extends BaseAdapter{			
		private Context mContext;
		int count=0;
		private List<HashMap<String,Object>> mItemList;
		private String[] mKeys;
		private int layout;	
		private int[] ids;
		private MoreInterface moreInterface;
		
		public MyAdapter(Context context, List<HashMap<String, Object>> items,int layout,String[] keys, int[] resId){
			 mItemList = items;
			 if(items == null){
				 count = 0;
			 }else{
				 count= items.size();				//长度赋值
			 }
			 this.layout = layout;
			 this.mKeys = keys;
			 this.ids = resId;
			 this.mContext = context;
			 mLastMore = null;
		}
		
		//Adpter数量
		@Override
		public int getCount() {
			// Reads the live list size, so a removal from mp3list followed by notifyDataSetChanged
			// shrinks the list.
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


		//上一个展开的更多布局
		private View mLastMore;							
		/*** 填充布局
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each row gets fresh tags and listeners and
			// its more panel always starts hidden.
			View view = LayoutInflater.from(mContext).inflate(layout, null);
			HashMap<String, Object> map = mItemList.get(position);
			String musicName = (String)map.get("title");				//歌名
			String playerName = (String)map.get("Artist");				//歌手名
			String imgUrl = (String)map.get("imgUrl");					//图片
			TextView musicNameText = (TextView)view.findViewById(R.id.musicName);
			TextView playerNameText = (TextView)view.findViewById(R.id.playerName);
			ImageView playerImg = (ImageView)view.findViewById(R.id.playerImg);
			musicNameText.setText(musicName);							//填充音乐名
			playerNameText.setText(playerName);							//填充歌手名
			//添加图片加载
			if(!imgUrl.equals("")){
				mImageLoader.DisplayImage(imgUrl, playerImg, false,R.drawable.icon_music_default); 
			}
			ImageView imgMore = (ImageView)view.findViewById(R.id.moreImg);
			if(imgMore!=null){
				View moreView = view.findViewById(R.id.music_more_layout);
				// Tags link the views: the more button carries its panel, while the panel and both
				// buttons carry the row position, read back later with parseInt.
				moreView.setTag(position);
				imgMore.setTag(moreView);
				imgMore.setOnClickListener(moreOnClickListener);
				moreView.setVisibility(View.GONE);
				Button btnAdd = (Button)moreView.findViewById(R.id.native_music_btn_add);
				Button btnDel = (Button)moreView.findViewById(R.id.native_music_btn_del);
				btnAdd.setTag(position);
				btnDel.setTag(position);
				btnAdd.setOnClickListener(AddOnClickListener);
				btnDel.setOnClickListener(DelOnClickListener);
			}
			return view;
		}
		
		/***
		 * 更多按钮事件
		 */
		private OnClickListener moreOnClickListener = new OnClickListener() {
			public void onClick(View v) {
				View view = (View)v.getTag();
				// Hides the panel opened before, so only one is visible at a time.
				if(mLastMore != null){
					mLastMore.setVisibility(View.GONE);
				}
				AnimaAccess anim = new AnimaAccess(NativeMusicActivity.this);
				view.startAnimation(anim.alphaAnimation(0, 1, 1, 0, 0, 0, 200, false));
				view.setVisibility(View.VISIBLE);
				mLastMore = view ;
			}
		};

		
		/**本地音乐条表中点击添加到播放列表里**/
		private OnClickListener AddOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				HashMap<String, Object> item = mp3list.get(position);
				
			    // Hands the single song to the next screens through static fields, replacing any
			    // lists they held, before EditAddTo starts.
			    EditListMusicActivty.mp3list = new ArrayList<HashMap<String, Object>>();
			    EditListMusicActivty.mp3list.add(item);
				EditListMusicActivty.noList = new ArrayList<String>();
				EditListMusicActivty.noList.add("0");
				
				ServerAccess.AddOneMusicToMenu = true;
				ServerAccess.musicMap = item;
				Intent intent = new Intent(NativeMusicActivity.this,	EditAddTo.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				// mLastMore is the panel holding this button, recorded when that panel was opened.
				mLastMore.setVisibility(View.GONE);
			}
		}; 
		/**本地音乐条表中点击删除音乐**/		
		private OnClickListener DelOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());		//获取点击事件按钮位置
				dialog(position);			//提示是否删除歌曲
				mLastMore.setVisibility(View.GONE);
			}
		}; 
		protected void dialog(final int position){
			// Built on GlobalValue.mParentContext instead of this activity.
			AlertDialog.Builder builder = new Builder(GlobalValue.mParentContext);
			builder.setMessage("确定要删除该歌曲吗?");
			builder.setTitle("提示");
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				// position was fixed when the dialog was built, so url and title are read before
				// any removal shifts the rows.
				String url=mp3list.get(position).get("url").toString();
                    
				
				String name=mp3list.get(position).get("title").toString();

				
				File file = new File(url);
		// Only a mounted card does anything: an existing file is deleted with the rest of its
		// data, and a missing file just has its entries removed.
		if (sdState.equals(Environment.MEDIA_MOUNTED))
		{
	
			if (file.exists())
			{
				if (file.isFile())
				{
					DatabaseUtil databaseUtil=new DatabaseUtil(NativeMusicActivity.this); 
					// Removes the media store row whose DATA column equals the file path.
					getContentResolver().delete(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{url});
					

				// Any exception here, such as an empty or shorter player list, is swallowed so the
				// deletion still runs.
				try{
					
					
				if (	MusicPlayer.musicInfos.get(MusicPlayer.position).getTitle().equals(name))
				{
					if(PlayService.mediaPlayer!=null){
						PlayService.mediaPlayer.stop();}
					MusicPlayer.isPlaying=false;
				}
				}catch(Exception e){}
				
				
					file.delete();
					//去除自己定义列表里数据
					mp3list.remove(position);
					// Removed at the same index as mp3list to keep both lists aligned.
					mp3Infos.remove(position);
					//去除数据库表
					databaseUtil.deleteMusic(url);
					databaseUtil.deleteDown(name);
	databaseUtil.deleteMusicMenuByMusicName(name);
					
					// Redraws the rows, which also retags every button with its new position.
					mAdapter.notifyDataSetChanged();
				}
			
			}else{
				
				
				// This branch runs when the card is mounted but the file is gone.
				DatabaseUtil databaseUtil=new DatabaseUtil(NativeMusicActivity.this); 
				
				getContentResolver().delete(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,  MediaStore.Audio.Media.DATA + "=?", new String[]{url});
				
				// Nothing may have been played yet, or the player may hold a shorter list.
				if (MusicPlayer.musicInfos != null && MusicPlayer.position < MusicPlayer.musicInfos.size()
						&& MusicPlayer.musicInfos.get(MusicPlayer.position).getTitle().equals(name)){
					if(PlayService.mediaPlayer!=null){
						PlayService.mediaPlayer.stop();}
					MusicPlayer.isPlaying=false;
				}
				mp3list.remove(position);
				mp3Infos.remove(position);
				//去除数据库表
				databaseUtil.deleteMusic(url);
				// Download records are deleted both by url and by name.
				databaseUtil.deleteDownByUrl(url);
				databaseUtil.deleteDown(name);
				databaseUtil.deleteMusicMenuByMusicName(name);

				// Gives the player the shortened list; the branch that deletes the file does not
				// do this.
				MusicPlayer.setMp3Info(mp3Infos);
				
				mAdapter.notifyDataSetChanged();
			}
			
			
		}
		Toast.makeText(NativeMusicActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
		/**
		 * 隐藏more布局
		 */
		public void hideMore(){
			// Clearing mLastMore as well stops a later more click from hiding a panel that is
			// already gone.
			if(mLastMore!=null){
				mLastMore.setVisibility(View.GONE);
				mLastMore = null ;
			}
		}
	}
}
