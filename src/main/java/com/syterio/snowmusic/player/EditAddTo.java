/*
 * Adds songs to a song menu stored in the local database, either a menu picked from the list or
 * the fixed "我喜欢的歌曲" favourites menu. Where the songs come from depends on the static
 * ServerAccess.activityName set by the opening screen: "MusicPlayerActivity" means the single song
 * in ServerAccess.musicMap, while any other value means the rows of EditListMusicActivty.mp3list
 * whose indexes are in EditListMusicActivty.noList. Rows opened from "MusicMenuContentActivity"
 * use the keys musicName and playerName; other lists use title and Artist. The menu list is
 * reloaded in onResume, so a menu created through the footer's NewSongMenuActivity appears on
 * return. After a successful insert the screen shows a toast and finishes, and onDestroy clears
 * the shared static state.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.http.ServerAccess;

import java.util.HashMap;
import java.util.List;

public class EditAddTo extends Activity{
	
	private RelativeLayout headView,myLikeMusic;
	private TextView headText;
	private ImageButton breakBtn;
	private View mMoreView;
	private ListView listView;
	/**
	 * Rows from queryMusicMenu; each needs a "name" entry, which the adapter shows in
	 * songMenuName.
	 */
	private List<HashMap<String, Object>> arrayList;
	private ListAdapter mAdapter;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_add_to);
		init();
	}
		
	private void init() {
		
		listView = (ListView)findViewById(R.id.songMenuList);
		listView.setDivider(null);
		// The footer is added here, before setList sets the adapter in onResume, because older
		// platform versions reject footers added after setAdapter.
		mMoreView = LayoutInflater.from(EditAddTo.this).inflate(R.layout.song_menu_add, null);
		listView.addFooterView(mMoreView);
		headView = (RelativeLayout)findViewById(R.id.headLay);
		headText = (TextView)headView.findViewById(R.id.head_text);
		headText.setText("添加到歌单");
		breakBtn =(ImageButton)headView.findViewById(R.id.breakBtn) ;
		breakBtn.setOnClickListener(onClickListener);
		myLikeMusic = (RelativeLayout)findViewById(R.id.myLikeMusic);
		myLikeMusic.setOnClickListener(onClickListener);
		mMoreView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		    	Intent intent = new Intent(EditAddTo.this, NewSongMenuActivity.class);
		    	// Request code 0; the new menu shows up through the reload in onResume, not
		    	// through onActivityResult.
		    	startActivityForResult(intent, 0);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				// The target menu's name is taken from the text of the clicked row's view rather
				// than from arrayList.
				TextView songMenuName = (TextView)view.findViewById(R.id.songMenuName);
				DatabaseUtil databaseUtil = new DatabaseUtil(EditAddTo.this);	
				// Both player branches read the same four keys from musicMap and store zero for
				// duration and size.
				if(ServerAccess.activityName.equals("MusicPlayerActivity")){
				if(MusicPlayerActivity.isOnline){
					String name = "";
					String musicName = "";
					String playerName = "";
					long duration =0;
					String url = "";
					String album = "";
					ServerAccess.activityName = "";
					long size = 0;
					name = songMenuName.getText().toString();
					musicName = ServerAccess.musicMap.get("title").toString();
					playerName = ServerAccess.musicMap.get("Artist").toString();					
					album = ServerAccess.musicMap.get("album").toString();
					url = ServerAccess.musicMap.get("url").toString();
					ServerAccess.activityName = "";
					databaseUtil.insertMenu(name, musicName, playerName,duration, size, url, album);
				}else{
					String name = "";
					String musicName = "";
					String playerName = "";
					long duration = 0;
					long size = 0;
					String url = "";
					String album = "";
					ServerAccess.activityName = "";
					name = songMenuName.getText().toString();
					musicName = ServerAccess.musicMap.get("title").toString();
					playerName = ServerAccess.musicMap.get("Artist").toString();
					album = ServerAccess.musicMap.get("album").toString();
					url = ServerAccess.musicMap.get("url").toString();
					ServerAccess.activityName = "";
					databaseUtil.insertMenu(name, musicName, playerName,duration, size, url, album);
				}
			}else if(ServerAccess.activityName.equals("MusicMenuContentActivity")){
				ServerAccess.activityName = "";
				// noList holds row indexes as strings; for example ["0","2"] inserts rows 0 and 2
				// of mp3list in that order, and a non-numeric entry makes Integer.valueOf throw.
				List<String> noList = EditListMusicActivty.noList;
				List<HashMap<String,Object>> mp3list = EditListMusicActivty.mp3list;
					for(int i = 0; i < EditListMusicActivty.noList.size(); i++){
						HashMap<String,Object> map = mp3list.get(Integer.valueOf(noList.get(i)));
						String name = "";
						String musicName = "";
						String playerName = "";
						long duration = 0;
						long size = 0;
						String url = "";
						String album = "";
								
						name = songMenuName.getText().toString();
						musicName = map.get("musicName").toString();
						playerName = map.get("playerName").toString();
						// A song menu's row may have no album; the favourites button allows that
						// too. In the other branches a missing key makes toString() throw.
						if(map.get("album") !=null){
							album = map.get("album").toString();
						}
						// Duration and size must be decimal strings for parseLong; nothing in this
						// listener catches a parse failure.
						duration = Long.parseLong(map.get("duration").toString());
						size = Long.parseLong(map.get("size").toString());
						url = map.get("url").toString();
						databaseUtil.insertMenu(name, musicName, playerName,duration, size, url, album);
					}
				}
			else{
				List<String> noList = EditListMusicActivty.noList;
				List<HashMap<String,Object>> mp3list = EditListMusicActivty.mp3list;
					for(int i = 0; i < EditListMusicActivty.noList.size(); i++){
						HashMap<String,Object> map = mp3list.get(Integer.valueOf(noList.get(i)));
						String name = "";
						String musicName = "";
						String playerName = "";
						long duration = 0;
						long size = 0;
						String url = "";
						String album = "";
								
						name = songMenuName.getText().toString();
						musicName = map.get("title").toString();
						playerName = map.get("Artist").toString();
						duration = Long.parseLong(map.get("duration").toString());
						size = Long.parseLong(map.get("size").toString());
						url = map.get("url").toString();
						album = map.get("album").toString();
						databaseUtil.insertMenu(name, musicName, playerName,duration, size, url, album);
					}
				}
					// Reached only after every insert returns, since an exception in any branch
					// leaves this listener before the toast.
					Toast.makeText(EditAddTo.this, " 添加成功", Toast.LENGTH_SHORT).show();
					finish();
			}
		});
		
	}
	
	/**
	 * Handles the header back button and the favourites row. The whole switch sits in a try that
	 * discards any exception, so a failed insert leaves the screen open with no toast.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				switch (v.getId()) {
				case R.id.breakBtn:		
					finish();
					break;
				case R.id.myLikeMusic:
					DatabaseUtil databaseUtil = new DatabaseUtil(EditAddTo.this);
					if(ServerAccess.activityName.equals("MusicPlayerActivity")){						
						// The favourites menu is addressed by this fixed name, the same way a
						// picked menu is addressed by its row text.
						String name = "我喜欢的歌曲";
						String musicName = "";
						String playerName = "";
						long duration = 0L;
						String url = "";
						String album = "";
						long size = 0;
						musicName = ServerAccess.musicMap.get("title").toString();
						playerName = ServerAccess.musicMap.get("Artist").toString();
						album = ServerAccess.musicMap.get("album").toString();
						url = ServerAccess.musicMap.get("url").toString();
						ServerAccess.activityName = "";
						databaseUtil.insertMenu(name, musicName, playerName,duration, size, url, album);
					}
					else{
						//直接引用全局变量
						List<String> noList = EditListMusicActivty.noList;
						List<HashMap<String,Object>> mp3list = EditListMusicActivty.mp3list;
							for(int i = 0; i < EditListMusicActivty.noList.size(); i++){
								HashMap<String,Object> map = mp3list.get(Integer.valueOf(noList.get(i)));
								String name = "我喜欢的歌曲";
								String musicName = "";
								String playerName = "";
								long duration = 0;
								long size = 0;
								String url = "";
								String album = "";
								// Checked on each pass because activityName is only cleared after
								// the loop.
								if(ServerAccess.activityName.equals("MusicMenuContentActivity")){
									musicName = map.get("musicName").toString();
									playerName = map.get("playerName").toString();
									}else{
										musicName = map.get("title").toString();
										playerName = map.get("Artist").toString();
										}
								duration = Long.parseLong(map.get("duration").toString());
								size = Long.parseLong(map.get("size").toString());
								url = map.get("url").toString();
								// A song menu's row may have no album.
								if(map.get("album") !=null){
									album = map.get("album").toString();
								}
								databaseUtil.insertMenu(name, musicName, playerName,duration, size, url, album);
							}
							// Cleared after the loop, so every selected row is read with the same keys.
							ServerAccess.activityName = "";
						}
				Toast.makeText(EditAddTo.this, " 添加成功", Toast.LENGTH_SHORT).show();
				finish();
					break;
				default:
						break;
				}	
				} catch (Exception e) {}
			}
	};
	
	/**
	 * Re-queries the database each time it runs, so the list always reflects menus created since
	 * the last visit.
	 */
	private void setList() {
		DatabaseUtil databaseUtil = new DatabaseUtil(this);
		arrayList = databaseUtil.queryMusicMenu();
		//创建适配器adapter
		mAdapter = new SimpleAdapter(this, arrayList, 
				R.layout.song_menu_list, new String[] {"name"}, new int[] {R.id.songMenuName});
		
	  	listView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onResume() {
		// Runs on first display and again on return from NewSongMenuActivity.
		setList();		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// The opener's name and its one song are for this open only; a later open from another
		// screen takes its own branch, and a new menu made from it gets no stale song.
		ServerAccess.activityName = "";
		ServerAccess.AddOneMusicToMenu = false;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
