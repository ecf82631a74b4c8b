/*
 * Lists finished downloads read from the database, drops duplicate rows, and plays the songs or
 * hands them on to other screens. onResume rebuilds the list through setListView, which also fills
 * downMusicInfos, a song list kept index for index with mDataList; row taps and random play hand
 * that list to MusicPlayer. The adapter reports its row actions through moreInterface: one asks to
 * delete a song after confirmation, the other passes the song to the add-to-playlist screen
 * through static fields. Both the rebuild and a confirmed delete update the two tab counters in
 * DownLoadTab.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.syterio.snowmusic.adapter.DownloadOverAdapter;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.interfaces.MoreInterface;
import com.syterio.snowmusic.player.utils.MusicPlayer;
import com.syterio.snowmusic.player.utils.TabHostAnim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 下载歌曲已经完成
 */
public class DownLoadOverActivity extends Activity{
	/**
	 * Public and static, replaced on every rebuild. Its rows are read for name, singer, file_url,
	 * album, icon_url and uid.
	 */
	public static ArrayList<HashMap<String, Object>> mDataList;
	private int mPage = -1;
	private ListView listView;
	private View randPlayView;
	private LinearLayout editLay;
	private View lineLay ;
	private DownloadOverAdapter mAdapter;
	private List<Mp3Info> downMusicInfos;// 已下载的音乐封装信息
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_over);	
		init();
	}
	@Override
	protected void onResume() 
	{	
		setListView();
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}	
	
	/*
	 * 初始化
	 */
	public void init(){
		listView = (ListView)findViewById(R.id.download_over_list);		
		listView.setDivider(null);
		// The footer is added before setAdapter, as older ListView versions require. It takes no
		// clicks, as it is no song.
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout,null);
		listView.addFooterView(lineLay, null, false);
		listView.setOnItemClickListener(itemClickListener);
		editLay = (LinearLayout) findViewById(R.id.native_edit_lay);
		randPlayView = findViewById(R.id.download_rand_play);
		randPlayView.setOnClickListener(onClickListener);
		editLay.setOnClickListener(onClickListener);
		listView.setOnTouchListener(listTouch);
	}	
	//触屏事件
	private OnTouchListener listTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mAdapter.hideMore();
			return false;
		}
	};
	
	private OnClickListener onClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.download_rand_play:
					// Random play does nothing on an empty list, because nextInt needs a positive
					// bound.
					if(mDataList == null || mDataList.size() == 0)
					{
						break;
					}
					MusicPlayerActivity.isOnline = false;
					MusicPlayer.setMp3Info(downMusicInfos);
					int min = 0;  
		            int max = mDataList.size();
		            
		            Random random = new Random();
		            // nextInt(max) already lies in 0 to max-1, so with min at 0 the modulo by
		            // max+1 leaves the value unchanged; for example, 5 rows give 0 to 4.
		            int position = random.nextInt(max) % (max - min + 1) + min;		            
					MusicPlayer.position = position;
					MusicPlayer.PLAY_ORDER = 1;
					MusicPlayer.MUSCI_MSG = 1;
					Intent intent = new Intent(DownLoadOverActivity.this, MusicPlayerActivity.class);
					DownLoadOverActivity.this.startActivity(intent);
					TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
				break;
				
				case R.id.native_edit_lay:
					toEdit() ;
					break ;
			}
		}
	};
	//跳转至编辑页面
	private void toEdit() {
		// Unlike setListView, this build also sets each song's id, parsed as an int from the row's
		// uid. A row with a missing key or a non-numeric uid throws here. The list reaches the
		// edit screen through its static field.
		downMusicInfos = new ArrayList<Mp3Info>();// 歌曲信息列表	
		 for(int i = 0; i < mDataList.size();i++) {					
						Map<String, Object> map = mDataList.get(i);
						Mp3Info mp3Info = new Mp3Info();// Mp3Info
						mp3Info.setTitle(map.get("name").toString());
						mp3Info.setArtist(map.get("singer").toString());
						mp3Info.setUrl(map.get("file_url").toString());   //播放链接地址
						//使用uid作为id
						mp3Info.setId(Integer.parseInt(map.get("uid").toString()));//id
						mp3Info.setAlbum(map.get("album").toString());
						downMusicInfos.add(mp3Info);
					}
		 EditListMusicActivty.mp3Infos = downMusicInfos ;
		Intent intent = new Intent(DownLoadOverActivity.this, EditListMusicActivty.class);
		intent.putExtra("activityName", "DownLoadOverActivity");
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	//ListView 点击事件
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
			// The tapped position indexes downMusicInfos directly. This holds because that list is
			// built in the same order as mDataList, which backs the adapter.
			MusicPlayerActivity.isOnline = false;
			MusicPlayer.setMp3Info(downMusicInfos);
			MusicPlayer.position = position;
			MusicPlayer.MUSCI_MSG = 1;
			Intent intent = new Intent(DownLoadOverActivity.this, MusicPlayerActivity.class);
			DownLoadOverActivity.this.startActivity(intent);
			TabHostAnim.set(R.anim.bottom_in, android.R.anim.fade_out);
		}
	};
	
	private void setListView() 
	{
		DatabaseUtil databaseUtil = new DatabaseUtil(DownLoadOverActivity.this);/*创建一个数据库工具类对像*/
		mDataList = databaseUtil.getDownload(mPage, 1);
		// Passing the rows through a HashSet drops rows whose maps are equal key for key, but it
		// also loses the database order, so the list shows in hash order.
		HashSet<HashMap<String, Object>> uniqueItems = new HashSet<HashMap<String, Object>>(mDataList);
		mDataList.clear() ;
		mDataList.addAll(uniqueItems) ;
		// Built in mDataList's new order so that row positions and song positions match.
		downMusicInfos = new ArrayList<Mp3Info>();// 歌曲信息列表	
		for(int i = 0; i < mDataList.size();i++) {					
						Map<String, Object> map = mDataList.get(i);
						Mp3Info mp3Info = new Mp3Info();// Mp3Info
						mp3Info.setTitle(map.get("name").toString());
						mp3Info.setArtist(map.get("singer").toString());
						String url = map.get("file_url").toString() ;
						mp3Info.setUrl(url);   //播放链接地址
						mp3Info.setAlbum(map.get("album").toString());
						mp3Info.setImageUrl(map.get("icon_url").toString());	
						downMusicInfos.add(mp3Info);
					}
		mAdapter = new DownloadOverAdapter(this, mDataList);
		listView.setAdapter(mAdapter);
		// The row-action interface must be attached again to each newly created adapter.
		mAdapter.addInterfaceOnMore(moreInterface);
		try {
			String strDownding = "下载中("+GlobalValue.g_DownloadManager.getSize()+")";
			String strDownOver = "已下载("+databaseUtil.getDownloadSize()+")";
			DownLoadTab.DownLoadIng.setText(strDownding);
			DownLoadTab.DownLoadOver.setText(strDownOver);
		} catch (Exception e) {
		}        
	}

	private MoreInterface moreInterface = new MoreInterface() {
		@Override
		public void OnClickConllect(int position, Boolean collect) {
			dialog(position,collect);
		}	
		@Override
		public void OnClickDownload(int position) {
			// 编辑页面,添加至其他歌单
			// This is the live row from mDataList, so the added keys stay on the shown row too.
			Map<String, Object> map = mDataList.get(position);
			// Copies the row's values under the keys the playlist screens read, adding zero for
			// duration and size.
			map.put("title", map.get("name").toString());
			map.put("Artist", map.get("singer").toString());
			map.put("url", map.get("file_url").toString());
			map.put("duration", 0);
			map.put("size", 0);
			map.put("album", map.get("album").toString());
			// The single row and its selection marker "0" are passed through static fields on the
			// edit screen. The same song is also written into ServerAccess.musicMap, with
			// AddOneMusicToMenu set to true.
			EditListMusicActivty.mp3list = new ArrayList<HashMap<String,Object>>();
			EditListMusicActivty.mp3list.add((HashMap<String, Object>) map) ;
			EditListMusicActivty.noList = new ArrayList<String>() ;
			EditListMusicActivty.noList.add("0") ;
			ServerAccess.AddOneMusicToMenu = true ;
			ServerAccess.musicMap.put("title", map.get("name").toString());
			ServerAccess.musicMap.put("Artist", map.get("singer").toString());
			ServerAccess.musicMap.put("url", map.get("file_url").toString());
			ServerAccess.musicMap.put("duration", 0);
			ServerAccess.musicMap.put("size", 0);
			ServerAccess.musicMap.put("album", map.get("album").toString());
			//编辑页面添加至歌单
			Intent intent = new Intent(DownLoadOverActivity.this,EditAddTo.class);//编辑页面
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);			
		}
	};
	
	protected void dialog(final int position,final Boolean collect) {
		// Built on GlobalValue.mParentContext rather than on this activity.
		Builder builder = new AlertDialog.Builder(GlobalValue.mParentContext);
		builder.setMessage("确定要删除该歌曲吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {//删除动作
				try {
					DatabaseUtil databaseUtil = new DatabaseUtil(DownLoadOverActivity.this);
					// The name is read before the row is removed because the database entry is
					// deleted by name.
					String name = mDataList.get(position).get("name").toString();
					databaseUtil.deleteDown(name);
			
				// Removing the same index from both lists keeps them aligned.
				mDataList.remove(position);
				downMusicInfos.remove(position);
				// If the song at the player's current position has this title, playback stops and
				// the song is dropped from the player's list as well. An exception anywhere above
				// skips the remaining steps, but the counters, the list refresh and the toast
				// below still run.
				if(MusicPlayer.musicInfos != null && MusicPlayer.musicInfos.get(MusicPlayer.position).getTitle().equals(name))
				{
					if(PlayService.mediaPlayer != null)
					{
						PlayService.mediaPlayer.stop();
					}					
					MusicPlayer.isPlaying = false ;
					MusicPlayer.musicInfos.remove(MusicPlayer.position);					
				}
				} catch (Exception e) {
				}
				
				initCount();
				mAdapter.notifyDataSetChanged();
				Toast.makeText(DownLoadOverActivity.this, "删除成功!", Toast.LENGTH_LONG).show();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}
	
	/**
	 * Same counter update as in the downloading screen: the manager's task count and the database
	 * download count go into DownLoadTab's labels, and exceptions are ignored.
	 */
	private void initCount() {	
		try {
			DatabaseUtil databaseUtil = new DatabaseUtil(this);		
			String strDownding = "下载中("+GlobalValue.g_DownloadManager.getSize()+")";
			String strDownOver = "已下载("+databaseUtil.getDownloadSize()+")";
			DownLoadTab.DownLoadIng.setText(strDownding);
			DownLoadTab.DownLoadOver.setText(strDownOver);
		} catch (Exception e) {
		}		
	}	
}
