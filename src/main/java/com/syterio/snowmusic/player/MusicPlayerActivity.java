/*
 * Runs the full-screen player screen: a three-page pager with the playlist, the current track's
 * details with collect and download buttons, and the lyrics view, above shared transport controls.
 * It works either on the online track list held in the static mOlineMusicList or on
 * MusicPlayer.musicInfos, chosen by the static isOnline flag, and MusicPlayer.position is the
 * shared index into whichever list is active. Button and list handlers change that index and call
 * MusicPlayer, while PlayService reports track changes and buffering states back through
 * playerInterface, which is attached only between onResume and onPause. Singer and album lookups
 * run on a worker thread that stores the reply in netData and posts to handler, which opens the
 * result screen on the main thread. A shake of the device, read from the accelerometer, also skips
 * to the next track.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.renmelio.lazyloaderdemo.cache.MusicPlayerImageLoader;
import com.syterio.snowmusic.adapter.MusicPlayMusicAdapter;
import com.syterio.snowmusic.adapter.MyPagerAdapter;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.interfaces.MusicPlayMoreInterface;
import com.syterio.snowmusic.player.interfaces.PlayerInterface;
import com.syterio.snowmusic.player.utils.LoadMask;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicPlayerActivity extends Activity implements SensorEventListener {
	/**
	 * Static, so every new instance's init() overwrites these widget references, and code reaching
	 * them statically sees the views of the latest screen.
	 */
	public static SeekBar progressBar;
	public static TextView whenTxt,countTimeTxt;
	private TextView tipsText;
	
	private Button playBtn,moreAddBtn,moreShareBtn,btnCollect;
	private ImageButton downImgBtn;
	private Button lastMusicBtn;
	private Button nextBtn;
	private Button shuffleMusicBtn;
	private ViewPager mViewPager;

	private LinearLayout moreLay;
	private Button moreBtn;
	private Button moreSingerBtn;
	private Button moreAlbumBtn;
	
	private Button btnDownload;
	
	private ListView musicListView; 
	private MusicPlayMusicAdapter mAdapter;
	
	/**
	 * Holds the last position the user dragged the seek bar to, in the same units
	 * PlayService.mediaPlayer.seekTo takes.
	 */
	private int seekPosition;
	/**
	 * Created when the field is initialised and replaced by a fresh instance in setStartPlayMusic
	 * when the list is not empty.
	 */
	private MusicPlayer musicPlayer = new MusicPlayer(this);
	
	public static TextView lay3_musicName;//歌曲名称
	public static TextView lay3_playerName;//歌手名称
	public static String videoUrl="";
	private int mPosition;
	/**
	 * Rows shown by mAdapter, rebuilt by setListView; removals in OnClickConllect must delete the
	 * same index here and in the backing track list to keep the two aligned.
	 */
	private List<HashMap<String, String>> musiclist;
	
	private LoadMask mLoadMask;
	
	private ServerAccess serverAccess;
	
	private Thread accThread;
	/**
	 * Written by the worker thread in runnable and read by handler once the message arrives, so
	 * the post must happen after the write.
	 */
	private String netData="";
	private static MusicPlayerImageLoader mImageLoader;
	static ImageView image1,image2,image3;
	private String index="no";
	private String album="";
	private String singer="";
	
	/**
	 * Message code for a singer lookup; album lookups use the literal 2.
	 */
	private final int UPDATE_DATA = 0;
	
	private ImageView mPage0,mPage1,mPage2;
	/**
	 * Set to "singer" or "album" by the menu buttons before the worker thread starts, and read by
	 * runnable to pick which query to run.
	 */
	private String singerOrAlbum="";//歌手，专辑
	
	public static PlayerInterface mMainPlayerInterface;
	public static LrcView lrc_view;
	/**
	 * Each entry is read here through the keys name, singer, index, icon_url and album; index is
	 * parsed as an int and used as the track id in the local database.
	 */
	public static ArrayList<HashMap<String, Object>> mOlineMusicList = new ArrayList<HashMap<String,Object>>();//存储在线歌曲
	public static int mOnlineMusicNo=0;//点击某一个歌曲
	public static boolean isOnline=false;
	/**
	 * Last state reported through playStatic. It starts at MEDIA_INFO_BUFFERING_END, which clears
	 * the tip text.
	 */
	private static int state=MediaPlayer.MEDIA_INFO_BUFFERING_END;
	
	//摇一摇切换下一首
	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;
	private long lastNextTime=0;
	/**
	 * Samples that arrive less than 50 ms after the last accepted one are dropped. SPEED_SHRESHOLD
	 * serves twice in onSensorChanged: as the shake speed threshold and as a 3000 ms wait between
	 * two skips.
	 */
	private static final int UPTATE_INTERVAL_TIME = 50;
	private static final int SPEED_SHRESHOLD = 3000;
	private SensorManager sensorManager;
	/**
	 * Stays -1 until the collect button or page 1 of the pager sets it from the current track's
	 * index; collectRunnable reads it on its own thread.
	 */
	private int music_uid=-1;
	
	private View.OnClickListener v2OnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The collect and download buttons both sit on the middle pager page and share this
			// listener, which tells them apart by view id.
			if(v.getId()==R.id.collect_btn)
			{
				if(isOnline)
				{
					if(checkTab()){
						Toast.makeText(MusicPlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
					}
					else{
						if (ServerAccess.uid>0) {
							// The current online track is found by MusicPlayer.position, so this
							// assumes that index is inside mOlineMusicList.
							HashMap<String, Object> map = mOlineMusicList.get(MusicPlayer.position);
							DatabaseUtil db=new DatabaseUtil(MusicPlayerActivity.this);
							music_uid=Integer.parseInt(map.get("index").toString());
							// The local record is written first, then collectRunnable sends it to the
							// server on a separate thread. It reads music_uid, so that field must
							// be set before start(). A track already collected does nothing and
							// shows no toast.
							if(!db.haveConllect(music_uid))
							{
								db.insertConllect(music_uid, ServerAccess.uid);
								Thread t1 = new Thread(collectRunnable);
								t1.start();
								btnCollect.setBackgroundResource(R.drawable.collect_over);
								Toast.makeText(MusicPlayerActivity.this, "收藏成功!", Toast.LENGTH_LONG).show();
							}
						}
						else {
							// Without a positive ServerAccess.uid the user is sent to the login
							// screen, and nothing is recorded.
							Intent intent=new Intent(MusicPlayerActivity.this,LoginActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.right_in, R.anim.left_out);
						}
					}
				}
				else{
					Toast.makeText(MusicPlayerActivity.this, "本地音乐不能收藏!", Toast.LENGTH_SHORT).show();
				}
			}
			else if(v.getId()==R.id.download_btn)
			{
				// Any exception here, such as a parse failure of index or an out-of-range
				// position, is swallowed and the tap does nothing.
				try {
					if(isOnline)
					{
						if(checkTab()){
							Toast.makeText(MusicPlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
						}
						else{
							HashMap<String, Object> map = mOlineMusicList.get(MusicPlayer.position);
							DatabaseUtil db=new DatabaseUtil(MusicPlayerActivity.this);
							int uid=Integer.parseInt(map.get("index").toString());
							// The database is checked first so the same track id is never queued
							// twice; either way g_PlayDownload.stop() runs after the message.
							if(!db.haveDownload(uid))
							{
								GlobalValue.g_DownloadManager.addDownload(map);
								Toast.makeText(MusicPlayerActivity.this, "已加入下载!", Toast.LENGTH_LONG).show();
								btnDownload.setBackgroundResource(R.drawable.music_btn_download_over);
							}
							else {
								Toast.makeText(MusicPlayerActivity.this, "已存在该下载!", Toast.LENGTH_LONG).show();
							}
							GlobalValue.g_PlayDownload.stop();
						}
					}
					else{
						// A local track gets the same "already exists" toast as a duplicate
						// download, since there is nothing to fetch.
						Toast.makeText(MusicPlayerActivity.this, "已存在该下载!", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置窗体无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_play_4);
		// init() must run first: it builds mAdapter through setListView, and the getCount check
		// below reads it.
		init();//初始化
		// The loader is created before setMusicImg, which is static and uses this static field.
		mImageLoader=new MusicPlayerImageLoader(this);
		initGlobalValue();//初始化全局参数
		if(mAdapter.getCount()>0){
			// The sensor manager, load mask and first playback exist only when the list has rows;
			// onResume and onStop rely on the same check or on a try block for the empty case.
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);  
			setTextView();
			mLoadMask=new LoadMask(this);
			setStartPlayMusic();//如果列表不为空，启动播放
		}
		setMusicImg();
		if(!MusicPlayer.isPlaying){
			playBtn.setBackgroundResource(R.drawable.btn_playing_normal);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only stopped when the list is non-empty, the same condition that lets the share button
		// run.
		if(mAdapter.getCount()>0){
			ShareSDK.stopSDK(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Detaching here and attaching in onResume means PlayService delivers callbacks only while
		// this screen is in front.
		PlayService.mInterface=null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		// Registers this instance as the current player screen each time it comes to the front.
		GlobalValue.musicPlayActivity = this;
		try {
			if(mAdapter.getCount()>0){
				// Scrolls the playlist to the track that may have changed while the screen was
				// away.
				musicListView.setSelection(MusicPlayer.position);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);  
				PlayService.mInterface=playerInterface;
				if (!MusicPlayer.isPlaying) {
					playBtn.setBackgroundResource(R.drawable.btn_playing_normal);
				} else {
					playBtn.setBackgroundResource(R.drawable.btn_play_stop_normal);
				}
				// Restores the tip text from service state: loading while buffering, the error
				// text only when the last stored state is 1900, otherwise empty.
				if(PlayService.isBuffering==true)
				{
					tipsText.setText(R.string.music_loading);
				}else if(state==1900){
					tipsText.setText(R.string.music_error);
				}else{
					tipsText.setText("");
				}
			}
			if(PlayService.mediaPlayer!=null)
			{
				setMusicImg();
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Inflates the three pager pages, wires every button to onClickListener or v2OnClickListener,
	 * then fills the playlist via setListView and sets the play-order icon.
	 */
	public void init() {
		serverAccess = new ServerAccess(this);
		this.mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		this.mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage1 = (ImageView) findViewById(R.id.page1);
		mPage2 = (ImageView) findViewById(R.id.page2);
		tipsText=(TextView) findViewById(R.id.music_tips);
		tipsText.setText("");
		LayoutInflater mLi = LayoutInflater.from(this);
		// Page order in views is fixed: page 0 holds the playlist, page 1 the track name, artist
		// and collect/download buttons, page 2 the lyrics. MyOnPageChangeListener relies on these
		// indexes.
		View view1 = mLi.inflate(R.layout.music_play_3, null);
		View view2 = mLi.inflate(R.layout.music_play_1, null);
		View view3 = mLi.inflate(R.layout.music_play_2, null);
		//绑定布局
		lay3_musicName=(TextView)view2.findViewById(R.id.music_name);
		lay3_playerName=(TextView)view2.findViewById(R.id.player_name);
		image1=(ImageView)view1.findViewById(R.id.player_head);
		image2=(ImageView)view2.findViewById(R.id.player_head2);
		image3=(ImageView)view3.findViewById(R.id.player_head3);
		lrc_view=(LrcView)view3.findViewById(R.id.lrcShow);
		btnCollect=(Button)view2.findViewById(R.id.collect_btn);
		btnDownload=(Button)view2.findViewById(R.id.download_btn);
		btnCollect.setOnClickListener(v2OnClickListener);
		btnDownload.setOnClickListener(v2OnClickListener);
		final ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		final ArrayList<String> titles = new ArrayList<String>();
		titles.add("tab1");
		titles.add("tab2");
		titles.add("tab3");
		// 填充ViewPager的数据适配器
		MyPagerAdapter mPagerAdapter = new MyPagerAdapter(views, titles);
		mViewPager.setAdapter(mPagerAdapter);
		progressBar = (SeekBar) findViewById(R.id.progressBar);
		whenTxt = (TextView) findViewById(R.id.whenTxt);
		countTimeTxt = (TextView) findViewById(R.id.countTimeTxt);
		playBtn = (Button) findViewById(R.id.playBtn);
		lastMusicBtn = (Button) findViewById(R.id.last_music);
		nextBtn = (Button) findViewById(R.id.next_music);
		shuffleMusicBtn=(Button) findViewById(R.id.shuffle_music);
		musicListView = (ListView) view1.findViewById(R.id.musicPlayList);	
		
		moreBtn = (Button) findViewById(R.id.smaller_menus);
		moreLay = (LinearLayout) findViewById(R.id.moreLay);
		moreShareBtn = (Button) findViewById(R.id.music_play_share_btn);
		moreAlbumBtn = (Button) findViewById(R.id.music_play_album_btn);
		moreAddBtn = (Button) findViewById(R.id.music_play_add_btn);
		moreSingerBtn=(Button) findViewById(R.id.music_play_singer_btn);

		moreShareBtn.setOnClickListener(onClickListener);
		moreAlbumBtn.setOnClickListener(onClickListener);
		moreAddBtn.setOnClickListener(onClickListener);
		moreSingerBtn.setOnClickListener(onClickListener);

		
		// Starts with the "cannot add" icon; the menu button swaps it each time the menu opens.
		moreAddBtn.setBackgroundResource(R.drawable.btn_tool_play_add_not);
		
		playBtn.setOnClickListener(onClickListener);
		lastMusicBtn.setOnClickListener(onClickListener);
		nextBtn.setOnClickListener(onClickListener);
		shuffleMusicBtn.setOnClickListener(onClickListener);
		moreBtn.setOnClickListener(onClickListener);
		setListView();
	
		musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				ImageView head = (ImageView) view.findViewById(R.id.playerHead);
				// Both the local and the shared position are set before startPlay, so the player
				// starts at the tapped row; notifyDataSetChanged then redraws the row highlight.
				mPosition=position;
				MusicPlayer.position=position;
				setTextView();
				progressBar.setProgress(0);
				whenTxt.setText("00:00");
				playBtn.setBackgroundResource(R.drawable.btn_play_stop_normal);
				MusicPlayer.MUSCI_MSG=1;
				musicPlayer.startPlay(); 
				mAdapter.notifyDataSetChanged();//更新列表项背景
			}
		});
		downImgBtn = (ImageButton) findViewById(R.id.downImgBtn);
		downImgBtn.setOnClickListener(onClickListener);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the drag ends, not on every progress change, so
				// PlayService.mediaPlayer must exist by then.
				seekPosition = seekBar.getProgress();
				PlayService.mediaPlayer.seekTo(seekPosition);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
		
		// PLAY_ORDER 1 shows the shuffle icon, 3 the single-track icon, and any other value the
		// repeat icon.
		if(MusicPlayer.PLAY_ORDER==1)
			shuffleMusicBtn.setBackgroundResource(R.drawable.shuffle_music1);
		else if(MusicPlayer.PLAY_ORDER==3)
			shuffleMusicBtn.setBackgroundResource(R.drawable.one_play);
		else
			shuffleMusicBtn.setBackgroundResource(R.drawable.repeat_play);
	}
	
	/**
	 * Replaces musicPlayer, then starts playback unless music is already playing and the screen
	 * was opened from MyTabHost. activityName is cleared on both paths, so the skip applies to a
	 * single launch only.
	 */
	private void setStartPlayMusic(){
		try {
			musicPlayer = new MusicPlayer(MusicPlayerActivity.this);
			if(MusicPlayer.isPlaying&&ServerAccess.activityName.equals("MyTabHost"))
			{
				ServerAccess.activityName="";
			}
			else {
				ServerAccess.activityName="";
				musicPlayer.startPlay();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Rebuilds musiclist from the active source and sets a new adapter. Online rows carry index
	 * and icon_url; local rows carry imgUrl. The two adapters differ only in their default image.
	 */
	private void setListView() {
		musiclist = new ArrayList<HashMap<String, String>>();
		if(isOnline)
		{
			for (int i = 0; i < mOlineMusicList.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("playerName", mOlineMusicList.get(i).get("singer").toString());
				map.put("musicName", mOlineMusicList.get(i).get("name").toString());
				map.put("index", mOlineMusicList.get(i).get("index").toString());
				map.put("icon_url", mOlineMusicList.get(i).get("icon_url").toString());
				musiclist.add(map);
			}
			String[] keys = {"musicName","playerName"};// 要绑定的列表项中的键
			mAdapter = new MusicPlayMusicAdapter(this, musiclist,
					new int[] { R.id.musicName,R.id.playerName },keys,new String[]{"icon_url"},new int[]{R.id.face},R.drawable.bg_play_scro,R.layout.music_play_list);// 要绑定的ID都是页面id
			mAdapter.addInterfaceOnMore(mMoreInterface);
			musicListView.setAdapter(mAdapter);
		}
		else
		{
			// A null local list leaves musiclist empty, so mAdapter.getCount() is 0 and onCreate
			// skips playback setup.
			if(MusicPlayer.musicInfos!=null)
			{
				for (int i = 0; i < MusicPlayer.musicInfos.size(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("playerName", MusicPlayer.musicInfos.get(i).getArtist() );
					map.put("musicName", MusicPlayer.musicInfos.get(i).getTitle());	
					map.put("imgUrl", MusicPlayer.musicInfos.get(i).getImageUrl());
					musiclist.add(map);
				}
			}
			String[] keys = {"musicName","playerName"};// 要绑定的列表项中的键
			mAdapter = new MusicPlayMusicAdapter(this, musiclist,
					new int[] { R.id.musicName,R.id.playerName }, keys,new String[]{"icon_url"},new int[]{R.id.face},R.drawable.icon_music_default, R.layout.music_play_list);// 要绑定的ID都是页面id
			mAdapter.addInterfaceOnMore(mMoreInterface);
			musicListView.setAdapter(mAdapter);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Finishes with the closing animation and still passes the key to the superclass.
			finish();
			overridePendingTransition(android.R.anim.fade_in, R.anim.overview_close);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private MusicPlayMoreInterface mMoreInterface = new MusicPlayMoreInterface() {
		@Override
		public void OnClickDownload(int position) {
			// The download path from a playlist row repeats the download button's logic, but takes
			// the row's position instead of the playing index. It also blocks first when the
			// wifi-only setting is "yes" and ServerAccess.checkNetworkConnection returns false.
			SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MusicPlayerActivity.this);
			String value=spf.getString("set_wifi", "no");//获取仅wifi联网设置
			boolean setWifi = ServerAccess.checkNetworkConnection(MusicPlayerActivity.this);
			if(!setWifi&&value.equals("yes"))//未使用任何网络并且已选择了仅在wifi联网
			{
				Toast.makeText(MusicPlayerActivity.this, "请先开启wifi或关闭仅wifi联网", Toast.LENGTH_SHORT).show();
			}
			else{
				if(isOnline)
				{
					if(checkTab()){
						Toast.makeText(MusicPlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
					}
					else{
						HashMap<String, Object> map = mOlineMusicList.get(position);
						DatabaseUtil databaseUtil=new DatabaseUtil(MusicPlayerActivity.this);
						if(databaseUtil.haveDownload(Integer.parseInt(map.get("index").toString())))
						{
							Toast.makeText(MusicPlayerActivity.this, "已存在该下载!", Toast.LENGTH_LONG).show();
						}
						else {
							GlobalValue.g_DownloadManager.addDownload(map);
							Toast.makeText(MusicPlayerActivity.this, "已加入下载!", Toast.LENGTH_LONG).show();
						}
					}
				}
				else{
					Toast.makeText(MusicPlayerActivity.this, "已存在该下载!", Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void OnClickConllect(final int position) {
			AlertDialog.Builder cBuilder = new AlertDialog.Builder(MusicPlayerActivity.this);
			cBuilder.setMessage("确定要移除该歌曲吗?");
			cBuilder.setTitle("提示");
			cBuilder.setPositiveButton("删除",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removing the playing row steps the position back one and calls next_music.
					// Online, the row is taken out of musiclist before next_music and out of
					// mOlineMusicList after it; local, both removals come after next_music and
					// setTextView.
					if (position == MusicPlayer.position) {//如果当前点击的播放列表中项是正在播放的音乐
						if(isOnline)//如果是在线音乐
						{
							if(checkTab()){
								Toast.makeText(MusicPlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
							}
							else{
								MusicPlayer.position-=1;//将当前播放位置向前移动一位
								musiclist.remove(position);//移除列表中该位置的项
								musicPlayer.next_music();//播放下一曲
								mOlineMusicList.remove(position);//移除在线歌曲列表中该位置的项
								mAdapter.notifyDataSetChanged();
								setTextView();
								Toast.makeText(MusicPlayerActivity.this, "已移除歌曲", Toast.LENGTH_SHORT).show();
							}
						}
						else {
							MusicPlayer.position-=1;//将当前播放位置向前移动一位
							musicPlayer.next_music();//播放下一曲
							setTextView();
							PlayService.mp3Infos.remove(position);//移除音乐播放服务类中该位置的项
							musiclist.remove(position);//移除列表中该位置的项
							mAdapter.notifyDataSetChanged();
							Toast.makeText(MusicPlayerActivity.this, "已移除歌曲", Toast.LENGTH_SHORT).show();
						}
					} 
					else if(position<MusicPlayer.position){
						if(isOnline)
						{
							if(checkTab()){
								Toast.makeText(MusicPlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
							}
							else{
								musiclist.remove(position);//移除列表中该位置的项
								mOlineMusicList.remove(position);//移除在线歌曲列表中该位置的项
								MusicPlayer.position-=1;//将当前播放位置向前移动一位
								mAdapter.notifyDataSetChanged();//更新列表
								Toast.makeText(MusicPlayerActivity.this, "已移除歌曲", Toast.LENGTH_SHORT).show();
							}
						}
						else{//离线音乐
							if (PlayService.mp3Infos != null) {
								PlayService.mp3Infos.remove(position);
							}
							musiclist.remove(position);
							MusicPlayer.position-=1;
							mAdapter.notifyDataSetChanged();
							Toast.makeText(MusicPlayerActivity.this, "已移除歌曲", Toast.LENGTH_SHORT).show();
						}	
					}else {
						if(isOnline)
						{
							// For rows after the current one, a failed network check removes
							// nothing and shows no message.
							if(!checkTab()){
								musiclist.remove(position);//移除列表中该位置的项
								mOlineMusicList.remove(position);//移除在线歌曲列表中该位置的项
								mAdapter.notifyDataSetChanged();//更新列表
								Toast.makeText(MusicPlayerActivity.this, "已移除歌曲", Toast.LENGTH_SHORT).show();
							}
						}
						else{//离线音乐
							if (PlayService.mp3Infos != null) {
								PlayService.mp3Infos.remove(position);
							}
							musiclist.remove(position);
							mAdapter.notifyDataSetChanged();
							Toast.makeText(MusicPlayerActivity.this, "已移除歌曲", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			// Cancel has no listener, so the dialog just closes.
			cBuilder.setNegativeButton("取消", null);
			cBuilder.show();
		}
	};
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		// Reused by the add-to-menu case to open EditAddTo.
		Intent intent;
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.playBtn:
				// Taps are ignored while PlayService.isBuffering is true, the same flag onResume treats
				// as loading.
				if (mAdapter.getCount() > 0&&!PlayService.isBuffering) {
					// The icon switches before play() is called: stopped to playing when idle,
					// otherwise back to the play icon. Since the outer check already needs
					// isBuffering false, this branch clears the tip text.
					if (MusicPlayer.isPlaying==false&&PlayService.isBuffering==false) {
						playBtn.setBackgroundResource(
								R.drawable.btn_play_stop_normal);
						if(PlayService.isBuffering==true)
						{
							tipsText.setText(R.string.music_loading);
						}
						else {
							tipsText.setText("");
						}
					} else {
						playBtn.setBackgroundResource(R.drawable.btn_playing_normal);
					}
					try {
						musicPlayer.play();
					} catch (Exception e) {
					}
				}
				break;
			case R.id.last_music:
					if (mAdapter.getCount() > 0) {
						// At the first track, position is set to musiclist.size() before
						// previous_music is called. Example: with 10 rows, previous_music starts
						// from 10, one past the last index.
						if (MusicPlayer.position == 0) {// 如果当前播放的是第一首，则上一曲改为最后一首
							setTextView();
							progressBar.setProgress(0);
							whenTxt.setText("00:00");
							playBtn.setBackgroundResource(R.drawable.btn_play_stop_normal);
							MusicPlayer.MUSCI_MSG=1;
							musicPlayer.startPlay(); 
							mPosition = musiclist.size();
							MusicPlayer.position = musiclist.size();
							mAdapter.notifyDataSetChanged();
						} else {
							// When paused, isPlaying is forced true before previous_music so the
							// icon and flag show playing.
							if (MusicPlayer.isPlaying == false) {
								MusicPlayer.isPlaying = true;
								playBtn.setBackgroundResource(R.drawable.btn_play_stop_normal);
							}
						}
						musicPlayer.previous_music();
						setTextView();
						mAdapter.notifyDataSetChanged();//更新列表项背景
						whenTxt.setText("00:00");
						playBtn.setBackgroundResource(R.drawable.btn_play_stop_normal);
					}
				break;
			case R.id.next_music:
				if (mAdapter.getCount() > 0) {
					// Wrap-around is taken when position equals the row count. The code then
					// resets position to 0 before calling next_music.
					if (MusicPlayer.position == mAdapter.getCount()) { //如果当前播放的是最后一首，则下一曲改为第一首
						setTextView();
						progressBar.setProgress(0);
						whenTxt.setText("00:00");
						playBtn.setBackgroundResource(R.drawable.btn_play_stop_normal);
						MusicPlayer.MUSCI_MSG=1;
						musicPlayer.startPlay(); 
						mPosition = 0;
						MusicPlayer.position=0;
						mAdapter.notifyDataSetChanged();//更新列表项背景
					} else {
						if (MusicPlayer.isPlaying == false) {
							MusicPlayer.isPlaying = true;
							playBtn.setBackgroundResource(R.drawable.btn_play_stop_normal);
						}
					}
					musicPlayer.next_music();
					setTextView();
					mAdapter.notifyDataSetChanged();//更新列表项背景
					whenTxt.setText("00:00");
					playBtn.setBackgroundResource(R.drawable.btn_play_stop_normal);
				}
				break;
			case R.id.shuffle_music:
				// shuffle_music changes PLAY_ORDER, and the icon and toast follow the new value; a
				// value outside 0, 1 and 3 changes neither.
				musicPlayer.shuffle_music();
				if(MusicPlayer.PLAY_ORDER==1)
				{
					shuffleMusicBtn.setBackgroundResource(R.drawable.shuffle_music1);
					Toast.makeText(MusicPlayerActivity.this, "随机模式", Toast.LENGTH_SHORT).show();
				}
				else if(MusicPlayer.PLAY_ORDER==3){
					shuffleMusicBtn.setBackgroundResource(R.drawable.one_play);
					Toast.makeText(MusicPlayerActivity.this, "单曲模式", Toast.LENGTH_SHORT).show();
				}
				else if(MusicPlayer.PLAY_ORDER==0){
					shuffleMusicBtn.setBackgroundResource(R.drawable.repeat_play);
					Toast.makeText(MusicPlayerActivity.this, "顺序模式", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.downImgBtn:
				finish();
				overridePendingTransition(android.R.anim.fade_in, R.anim.overview_close);
				break;
			case R.id.music_play_share_btn:
				// Sharing needs the network check to pass and a non-empty list. The track name
				// comes from mOlineMusicList online and from musiclist for local tracks.
				if(checkTab()){
					Toast.makeText(MusicPlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				}
				else{
					try {
						if(mAdapter.getCount()>0){
							ShareSDK.initSDK(MusicPlayerActivity.this);
							OnekeyShare oks = new OnekeyShare();
							if(isOnline){
								HashMap<String, Object> map = mOlineMusicList.get(MusicPlayer.position);
								oks.setText("我在藏族音乐App上发现一首很好听的歌<"+map.get("name").toString()+"> 分享给大家听听。http://m.anzhi.com/info_1538984.html");
							}
							else{
								HashMap<String, String> map = musiclist.get(MusicPlayer.position);
								oks.setText("我在藏族音乐App上发现一首很好听的歌<"+map.get("musicName").toString()+"> 分享给大家听听。http://m.anzhi.com/info_1538984.html");
							}
							oks.setNotification(R.drawable.ic_launcher, "分享");
							oks.setTitleUrl("http://m.anzhi.com/info_1538984.html");
							// 是否直接分享
							oks.setSilent(false);
							// The customize callback is empty, so every platform gets the same
							// text and title link.
							oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

								@Override
								public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
									
								}
							});
							oks.show(MusicPlayerActivity.this);
						}
					} catch (Exception e) {
						
					}
				}
				break;
			case R.id.music_play_album_btn:
				SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MusicPlayerActivity.this);
				String value=spf.getString("set_wifi", "no");//获取仅wifi联网设置
				boolean setWifi = ServerAccess.checkNetworkConnection(MusicPlayerActivity.this);
				if(!setWifi&&value.equals("yes"))//未使用任何网络并且已选择了仅在wifi联网
				{
					Toast.makeText(MusicPlayerActivity.this, "请先开启wifi或关闭仅wifi联网", Toast.LENGTH_SHORT).show();
				}
				else{
					// singerOrAlbum, singer and album are all set before the worker starts,
					// because runnable reads them from fields.
					singerOrAlbum="album";
					try{
						if(isOnline){
							if(checkTab()){
								Toast.makeText(MusicPlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
								// This break leaves the switch, so no query starts and the load
								// mask is never shown.
								break;
							}
							else{
								HashMap<String, Object> map = mOlineMusicList.get(MusicPlayer.position);
								singer=map.get("singer").toString();
								album=map.get("album").toString();
							}
						}
						else{
							album=MusicPlayer.musicInfos.get(MusicPlayer.position).getAlbum();
							singer=MusicPlayer.musicInfos.get(MusicPlayer.position).getArtist();
						}
						// An empty or missing album becomes the placeholder text. singer is then
						// read again from MusicPlayer.musicInfos, in online mode as well.
						if(album==null||album.equals(""))
						{
							album="无专辑信息";
							singer=MusicPlayer.musicInfos.get(MusicPlayer.position).getArtist();
						}
						mLoadMask.startLoad();
						accThread = new Thread(runnable);
						accThread.start();
					}catch(Exception e)
					{
						album="无专辑信息";
						singer="无歌手";
						mLoadMask.startLoad();
						accThread = new Thread(runnable);
						accThread.start();
					}
				}
				break;
			case R.id.music_play_add_btn:
				try {
					// Marks this screen as the caller for the next screen that reads
					// ServerAccess.activityName.
					ServerAccess.activityName="MusicPlayerActivity";
					if(isOnline)
					{
						HashMap<String, Object> map = mOlineMusicList.get(MusicPlayer.position);
						DatabaseUtil db=new DatabaseUtil(MusicPlayerActivity.this);
						// An online track not yet downloaded only gets a hint toast; the code
						// below still builds the map from the download record.
						if(!db.haveDownload(Integer.parseInt(map.get("index").toString()))){
							Toast.makeText(MusicPlayerActivity.this, "网络歌曲请下载后再收藏!", Toast.LENGTH_SHORT).show();
						}
					}
					HashMap<String, Object> musicMap=new HashMap<String, Object>();
					if(isOnline)
					{
						DatabaseUtil db=new DatabaseUtil(MusicPlayerActivity.this);
						HashMap<String, Object> onMap = mOlineMusicList.get(MusicPlayer.position);
						// The file path for an online track comes from its download record, looked
						// up by the track's index.
						HashMap<String, Object> map=db.getPlayDownOverMusic(onMap.get("index").toString());
						musicMap.put("title", onMap.get("name").toString());		//歌曲名称
						musicMap.put("Artist", onMap.get("singer").toString());		//歌曲演唱者
						musicMap.put("duration", 0);									//歌曲时长
						musicMap.put("size", 0);										//歌曲大小
						try {
							musicMap.put("album", onMap.get("album").toString());		//歌曲专辑
						} catch (Exception e) {
							musicMap.put("album", "");
						}
						musicMap.put("url", map.get("file_url").toString());			//歌曲路径
					}
					else {
						String musicName = MusicPlayer.musicInfos.get(MusicPlayer.position).getTitle().toString();
						String playerName = MusicPlayer.musicInfos.get(MusicPlayer.position).getArtist();
						String duration = MusicPlayer.musicInfos.get(MusicPlayer.position).getDuration()+"";
						String size=MusicPlayer.musicInfos.get(MusicPlayer.position).getSize()+"";
						String url=MusicPlayer.musicInfos.get(MusicPlayer.position).getUrl();
						String album=MusicPlayer.musicInfos.get(MusicPlayer.position).getAlbum();
						
						ServerAccess.AddOneMusicToMenu=true;//是否已添加过歌曲到歌单中了
						
						musicMap.put("title", musicName);		//歌曲名称
						musicMap.put("Artist", playerName);		//歌曲演唱者
						musicMap.put("duration", duration);									//歌曲时长
						musicMap.put("size", size);										//歌曲大小
						musicMap.put("url", url);			//歌曲路径
						musicMap.put("album", album);
					}
					// The track data goes through the static ServerAccess.musicMap, not the
					// intent, so it must be set before startActivity.
					ServerAccess.musicMap=musicMap;//将音乐信息放到serveraccess中
					//跳转到选择要添加到的歌单界面
					intent=new Intent(MusicPlayerActivity.this,EditAddTo.class);
					startActivity(intent);
				} catch (Exception e) {
					
				}
				break;
			case R.id.music_play_singer_btn:
				SharedPreferences spf2 = PreferenceManager.getDefaultSharedPreferences(MusicPlayerActivity.this);
				String value2=spf2.getString("set_wifi", "no");//获取仅wifi联网设置
				boolean setWifi2 = ServerAccess.checkNetworkConnection(MusicPlayerActivity.this);
				if(!setWifi2&&value2.equals("yes"))//未使用任何网络并且已选择了仅在wifi联网
				{
					Toast.makeText(MusicPlayerActivity.this, "请先开启wifi或关闭仅wifi联网", Toast.LENGTH_SHORT).show();
				}
				else{
					try{
						singerOrAlbum="singer";
						if (!isOnline) {
							// Local tracks take the singer from the displayed row, which shares
							// its index with musicInfos because setListView builds both in the
							// same order.
							HashMap<String, String> map = musiclist.get(MusicPlayer.position);
							singer=map.get("playerName");
						} else {
							if(checkTab()){
								Toast.makeText(MusicPlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
								break;
							}
							else{
								singer=mOlineMusicList.get(MusicPlayer.position).get("singer").toString();
							}
						}
						mLoadMask.startLoad();
						accThread = new Thread(runnable);
						accThread.start();
					}catch(Exception e)
					{
						
					}
				}
				break;
			case R.id.smaller_menus:
					if (mAdapter.getCount() > 0) {
						// Tapping toggles the menu. On opening, the add icon shows whether the
						// track can be added: local tracks always can, online ones only once
						// downloaded.
						if (moreLay.getVisibility() == View.VISIBLE) {
							moreLay.setVisibility(View.GONE);
						} else {
							if(isOnline)
							{
								HashMap<String, Object> map = mOlineMusicList.get(MusicPlayer.position);
								DatabaseUtil db=new DatabaseUtil(MusicPlayerActivity.this);
								if (!db.haveDownload(Integer.parseInt(map.get("index").toString()))) {
									moreAddBtn.setBackgroundResource(R.drawable.btn_tool_play_add_not);
								} else {
									moreAddBtn.setBackgroundResource(R.drawable.add_to_menu2);
								}
							}
							else{
								moreAddBtn.setBackgroundResource(R.drawable.add_to_menu2);
							}
							moreLay.setVisibility(View.VISIBLE);
						}
					}
				break;
			}
		}
	};
	
	//歌曲服务回调接口
	private PlayerInterface playerInterface =new PlayerInterface(){
		@Override
		public void playNext(int position) {
			// Called by PlayService when it moves to another track. It updates both position
			// copies, redraws the highlight, scrolls to the row, and forwards the call to
			// mMainPlayerInterface, which must be set before this runs.
			mPosition = position;
			MusicPlayer.position = position;
			mAdapter.notifyDataSetChanged();// 更新列表项背景
			musicListView.setSelection(MusicPlayer.position); 
			mMainPlayerInterface.playNext(position);
		}
		@Override
		public void playStatic(int state) {
			switch (state) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				tipsText.setText(R.string.music_loading);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				tipsText.setText("");
				break;
			// 1010 has no break and runs on into 1900's branch, so both codes end with the error
			// text.
			case 1010:
				tipsText.setText(R.string.music_error);
			case 1900:
				tipsText.setText(R.string.music_error);
				break;
			}
			// Stored for onResume, which restores the tip text from it when the screen comes back.
			MusicPlayerActivity.state=state;
		}
	};
	
	/**
	 * Runs on a worker thread started by the singer and album buttons. It stores the server reply
	 * in netData and posts what 2 (album) or 0 (singer) to the handler, which reads netData on the
	 * main thread.
	 */
	protected Runnable runnable=new Runnable() {
		@Override
		public void run() {
			try {
				// Only the album query is skipped when the network check fails online; the singer
				// query runs without that check.
				if(singerOrAlbum.equals("album"))
				{
					if(isOnline){
						if(checkTab()){
							Toast.makeText(MusicPlayerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
						}
						else{
							netData=serverAccess.getAlbumAtMusicPlay(album);
							sendMessage(2);
						}
					}
					else
					{
						netData=serverAccess.getAlbumAtMusicPlay(album);
						sendMessage(2);
					}
				}
				else {
					netData=serverAccess.getPlayerAtMusicPlay(singer);
					sendMessage(UPDATE_DATA);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Runs after the click handler has set music_uid and written the local record; any failure is
	 * swallowed, so the local record stays even if the server call fails.
	 */
	protected Runnable collectRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				serverAccess.addToConllect(music_uid, ServerAccess.uid);//收藏
			} catch (Exception e) {
				
			}
		}
	};
	/**
	 * Built on the main thread with the activity, so messages from the worker thread are handled
	 * there and can start activities.
	 */
	protected  Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case UPDATE_DATA://歌手的
					String index = netData;
					mLoadMask.stopLoad();
					System.out.println("----------------"+index);
					// An empty reply or "no" still opens the singer list, with index "-1" and the
					// singer name instead of a server id. Request code 10 is used for both
					// outcomes.
					if(index.equals("")||index.equals("no"))//网络异常
					{
						Intent intent=new Intent(MusicPlayerActivity.this,OnlinePlayerContentListActivity.class);
						intent.putExtra("index", "-1");
						intent.putExtra("singer", singer);
						intent.putExtra("play", "10");
						startActivityForResult(intent, 10);
					}
					else{
						Intent intent=new Intent(MusicPlayerActivity.this,OnlinePlayerContentListActivity.class);
						intent.putExtra("index", index);
						intent.putExtra("singer", singer);
						intent.putExtra("play", "10");
						startActivityForResult(intent, 10);
					}
					break;
				case 2://专辑的
					String index2 = netData;
					mLoadMask.stopLoad();
					// Same rule for albums; the album name is wrapped in title marks only when the
					// server returned an id.
					if(index2.equals("")||index2.equals("no"))//网络异常
					{
						Intent intent=new Intent(MusicPlayerActivity.this,OnlineSpecialContentActivity.class);
						intent.putExtra("index", "-1");
						intent.putExtra("singer", singer);
						intent.putExtra("album", album);
						intent.putExtra("play", "10");
						startActivityForResult(intent, 10);
					}
					else{
						Intent intent=new Intent(MusicPlayerActivity.this,OnlineSpecialContentActivity.class);
						intent.putExtra("index", index2);
						intent.putExtra("singer", singer);
						intent.putExtra("album", "《"+album+"》");
						intent.putExtra("play", "10");
						startActivityForResult(intent, 10);
					}
					break;
				}
			} catch (Exception e) {
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Resolves the storage root and registers the two lookup endpoints by key, before any singer
	 * or album query runs.
	 */
	private void initGlobalValue() {
		// 自动获取SD卡根目录
		GlobalValue.initSDAddr();
		// 在线音乐请求路径（自行添加）
		GlobalValue.addUrl("getAlbumId", "http://music.example/mobile_api/getAlbumId.php");
		// 在线音乐请求路径（自行添加）
		GlobalValue.addUrl("getSingerId", "http://music.example/mobile_api/getSingerId.php");
	
	}

	// 滑动切换
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int page) {
			// Highlights the dot for the selected page. Page 1 also refreshes the download and
			// collect icons from the local database for the current online track.
			switch (page) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(R.drawable.viewpage_on));
				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.viewpage_out));
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.viewpage_out));
				break;
			case 1:
				mPage0.setImageDrawable(getResources().getDrawable(R.drawable.viewpage_out));
				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.viewpage_on));
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.viewpage_out));
				if(!isOnline)
				{
					btnDownload.setBackgroundResource(R.drawable.music_btn_download_over);
					btnCollect.setBackgroundResource(R.drawable.collect);
				}
				else{
					HashMap<String, Object> map = mOlineMusicList.get(MusicPlayer.position);
					DatabaseUtil db=new DatabaseUtil(MusicPlayerActivity.this);
					int uid=Integer.parseInt(map.get("index").toString());
					if(!db.haveDownload(uid))
					{
						btnDownload.setBackgroundResource(R.drawable.download);
					}
					else{
						btnDownload.setBackgroundResource(R.drawable.music_btn_download_over);
					}
					DatabaseUtil db1=new DatabaseUtil(MusicPlayerActivity.this);
					// Also sets music_uid, so the collect state here and any later collect refer
					// to the same track id.
					music_uid=Integer.parseInt(map.get("index").toString());
					if(db1.haveConllect(music_uid))
						btnCollect.setBackgroundResource(R.drawable.collect_over);
					else
						btnCollect.setBackgroundResource(R.drawable.collect);
				}
				break;
			case 2:
				mPage2.setImageDrawable(getResources().getDrawable(R.drawable.viewpage_on));
				mPage1.setImageDrawable(getResources().getDrawable(R.drawable.viewpage_out));
				mPage0.setImageDrawable(getResources().getDrawable(R.drawable.viewpage_out));
				break;
			}
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Samples closer than 50 ms to the last accepted one are ignored; lastUpdateTime moves
		// only on accepted samples.
		long currentUpdateTime = System.currentTimeMillis();  
        long timeInterval = currentUpdateTime - lastUpdateTime;  
        if (timeInterval < UPTATE_INTERVAL_TIME)   
            return;  
        lastUpdateTime = currentUpdateTime;  
        // 传感器信息改变时执行该方法   
        float[] values = event.values;  
        float x = values[0]; // x轴方向的重力加速度，向右为正   
        float y = values[1]; // y轴方向的重力加速度，向前为正   
        float z = values[2]; // z轴方向的重力加速度，向上为正   
        
        // 计算方向   
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // Speed is the length of the change vector divided by the gap in ms, times 10000. Example:
        // a change of (6, 8, 0) has length 10; over 50 ms that gives 10 / 50 × 10000 = 2000, below
        // 3000, while a length of 15 reaches 3000. The first sample after startup has a huge gap,
        // so its speed is near zero.
        double speed = Math.sqrt(deltaX*deltaX+deltaY*deltaY+deltaZ*deltaZ)/timeInterval*10000;
        // 达到速度阀值时，执行切换歌曲   
		if ((lastNextTime==0||System.currentTimeMillis()>lastNextTime+SPEED_SHRESHOLD)&&speed>=SPEED_SHRESHOLD) {  
			lastNextTime=System.currentTimeMillis();
			musicPlayer.next_music();
			setTextView();
		} 
	}
	
	/**
	 * Shows the name and artist of the track at MusicPlayer.position; an index out of range is
	 * caught and the old text stays.
	 */
	private void setTextView() {
		try {
			if(isOnline)
			{
				lay3_musicName.setText(mOlineMusicList.get(MusicPlayer.position).get("name").toString());
				lay3_playerName.setText(mOlineMusicList.get(MusicPlayer.position).get("singer").toString());
			}
			else{
				if(MusicPlayer.musicInfos!=null)
				{
					lay3_musicName.setText(MusicPlayer.musicInfos.get(MusicPlayer.position).getTitle());
					lay3_playerName.setText(MusicPlayer.musicInfos.get(MusicPlayer.position).getArtist());
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Static so it can be called without an instance; it relies on the static image views and
	 * mImageLoader that onCreate sets. The same cover goes to all three pages.
	 */
	public static void setMusicImg(){
		try {
			if(isOnline)
			{
				mImageLoader.DisplayImage(mOlineMusicList.get(MusicPlayer.position).get("icon_url").toString(), image1, false,R.drawable.trans);
				mImageLoader.DisplayImage(mOlineMusicList.get(MusicPlayer.position).get("icon_url").toString(), image2, false,R.drawable.trans);
				mImageLoader.DisplayImage(mOlineMusicList.get(MusicPlayer.position).get("icon_url").toString(), image3, false,R.drawable.trans);
			}
			else{
				// A local track with an empty image URL gets the default background instead of a
				// load.
				if(!MusicPlayer.musicInfos.get(MusicPlayer.position).getImageUrl().equals(""))
				{
					mImageLoader.DisplayImage(MusicPlayer.musicInfos.get(MusicPlayer.position).getImageUrl(), image1, false,R.drawable.trans);
					mImageLoader.DisplayImage(MusicPlayer.musicInfos.get(MusicPlayer.position).getImageUrl(), image2, false,R.drawable.trans);
					mImageLoader.DisplayImage(MusicPlayer.musicInfos.get(MusicPlayer.position).getImageUrl(), image3, false,R.drawable.trans);
				}
				else{
					image1.setBackgroundResource(R.drawable.bg_play_scro);
					image2.setBackgroundResource(R.drawable.bg_play_scro);
					image3.setBackgroundResource(R.drawable.bg_play_scro);
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Wrapped in try because sensorManager stays null when the list was empty at onCreate.
			sensorManager.unregisterListener(this);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	   
	private void sendMessage(int what){
        // Posted through handler so the worker thread's result is handled on the main thread.
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
	}	
	
	/**
	 * Returns true when the network should be treated as unusable: the wifi-only setting is "yes"
	 * and ServerAccess.checkNetworkConnection is false, or no active network is available.
	 */
	private boolean checkTab(){
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(MusicPlayerActivity.this);
		String value=spf.getString("set_wifi", "no");
		boolean setWifi = ServerAccess.checkNetworkConnection(this);
		if(((!setWifi&&value.equals("yes")))||!isOpenNetwork())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 网络是否开启 ，GPRS或WIFI
	 */
	public boolean isOpenNetwork() {
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // No active network info counts as no network; otherwise its availability flag decides.
	    return connManager.getActiveNetworkInfo() != null? connManager.getActiveNetworkInfo().isAvailable():false;
	}
}
