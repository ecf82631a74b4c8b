/*
 * Lets the user tick songs from the device's music list and adds the ticked ones to a named menu
 * in the database. showCheckBoxListView loads Mp3Info records through MediaUtil, copies them into
 * string maps and binds them to MyAdapter. The selection is kept in three places that must stay in
 * step: MyAdapter.isSelected (position to checked), MyAdapter.noList (selected positions as
 * strings) and listStr (selected titles). The select-all button and row clicks update all three.
 * The add button reads only noList and inserts one database row per chosen position, under the
 * menu name taken from the intent extra "name".
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.Mp3Info;
import com.syterio.snowmusic.player.utils.MediaUtil;
import com.syterio.snowmusic.player.utils.MusicPlayer;
import com.syterio.snowmusic.player.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddToMenuActivity extends Activity{

	private ListView songList;
	private View lineLay;// listview 最后的一行线条
	private RelativeLayout headView;
	private TextView headText;
	private ImageButton breakBtn;
	private Button selectAllBtn, addMenuBtn;
	/**
	 * Tapping select-all while this is true clears every selection instead.
	 */
	private boolean selectAll = false;//判断选择全部按钮选中
	private  MyAdapter adapter;
	/**
	 * Index i here, index i in mp3Infos and ListView position i all refer to the same song.
	 */
	private List<HashMap<String, String>> mp3list = null;
	/**
	 * Kept alongside noList; the insert step reads noList, not these titles.
	 */
	private ArrayList<String> listStr = null;
	private ProgressDialog pd;
	private MusicPlayer musicPlayer;	//音乐播放实体类
	private List<Mp3Info> mp3Infos; 	//音乐信息实体类集合
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_to_menu_layout);
		init();
	}
	
	
	private void init(){
		songList = (ListView) findViewById(R.id.contacts_delete_list);
		songList.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// Passing false makes the footer line unselectable, so clicks on it never reach
		// onItemClick.
		songList.addFooterView(lineLay, null, false);
		addMenuBtn = (Button) findViewById(R.id.add_menu_btn);
		selectAllBtn = (Button) findViewById(R.id.select_all_btn);
		headView = (RelativeLayout) findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		headText.setText("添加单曲");   
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn); 
		
		showCheckBoxListView();
		//选择全部
		selectAllBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectAll == false){
					selectAll = true;
					selectAllBtn.setBackgroundResource(R.drawable.select_all_yes_bg);
					// Both lists are cleared before refilling so that rows ticked earlier are not
					// added twice.
					listStr.clear();
					MyAdapter.noList.clear();
					for(int i = 0; i < mp3Infos.size(); i++){
						MyAdapter.isSelected.put(i, true);
						listStr.add(mp3Infos.get(i).getTitle());
						MyAdapter.noList.add(i+"");
					}
					// Redraws the rows so each CheckBox picks up its new isSelected value.
					adapter.notifyDataSetChanged();
				}else{
					selectAll = false;
					selectAllBtn.setBackgroundResource(R.drawable.select_all_bgl);
					for(int i = 0; i < mp3Infos.size(); i++){
						MyAdapter.isSelected.put(i, false);
					}
					listStr.clear();
					MyAdapter.noList.clear();
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		//添加歌单
		addMenuBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is shown and dismissed within this handler, so every insert runs
				// synchronously on the UI thread before it closes.
				pd = ProgressDialog.show( AddToMenuActivity.this, null, "请稍后.....", true);
				// noList keeps the order in which songs were ticked, or list order after
				// select-all, and rows are inserted in that order.
				for(int i = 0; i < MyAdapter.noList.size(); i++){
					System.out.println(mp3list.get(Integer.valueOf(MyAdapter.noList.get(i))).get("title"));
					DatabaseUtil dBUtils = new DatabaseUtil(AddToMenuActivity.this);
					// The starting intent must carry extras with "name"; without any extras,
					// getExtras() returns null and this call throws.
					String menuName = getIntent().getExtras().getString("name");// 获取所点击的菜单的名称
					String songName = mp3list.get(Integer.valueOf(MyAdapter.noList.get(i))).get("title");
					String artist = mp3list.get(Integer.valueOf(MyAdapter.noList.get(i))).get("Artist");
					// duration and size were stored as text by showCheckBoxListView, so they are
					// parsed back as int and widened to long.
					long duration = Integer.parseInt(mp3list.get(Integer.valueOf(MyAdapter.noList.get(i))).get("duration"));
					long size = Integer.parseInt(mp3list.get(Integer.valueOf(MyAdapter.noList.get(i))).get("size"));
					String sbrUrl = mp3list.get(Integer.valueOf(MyAdapter.noList.get(i))).get("url");
					String album = mp3list.get(Integer.valueOf(MyAdapter.noList.get(i))).get("album");
					dBUtils. insertMenu(menuName, songName, artist, duration,
							size, sbrUrl, album);
				}
				
				pd.dismiss();
				Toast.makeText(AddToMenuActivity.this, " 添加成功", Toast.LENGTH_SHORT).show();
				// Both branches call finish, so the activity always closes after adding.
				if(NativeMusicManageActivity.activityName.equals("MusicMenuContentActivity")){
					finish();
				}else{
					finish();
				}
			}
		});
		
		//返回
		breakBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	public void showCheckBoxListView() {
		//获取音乐信息
				MediaUtil mediaUtil = new MediaUtil();
				mp3Infos = mediaUtil.getMp3Infos(this);
				mp3list = new ArrayList<HashMap<String, String>>();
				//把歌曲信息放入ListView
				for(int i = 0; i < mp3Infos.size(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					// The key is spelled "Artist" here, and both MyAdapter.getView and the insert
					// step read that exact spelling.
					map.put("album", mp3Infos.get(i).getAlbum());	//专辑
					map.put("Artist", mp3Infos.get(i).getArtist());	//演唱
					map.put("title", mp3Infos.get(i).getTitle());
					map.put("url", mp3Infos.get(i).getUrl());
					map.put("duration", mp3Infos.get(i).getDuration() + "");
					map.put("size", mp3Infos.get(i).getSize() + "");
					mp3list.add(map);
				}
				
				adapter = new MyAdapter(this, mp3list,//数据源
						R.layout.add_to_menu_list,//ListItem的XML实现
						new String[] {"title","Artist"},//歌曲名字与歌唱者
						new int[] {R.id.musicname,R.id.playername}
				);
				songList.setAdapter(adapter);
				listStr = new ArrayList<String>();
				// Replaces the empty list that the MyAdapter constructor already created, through
				// the static field.
				adapter.noList = new ArrayList<String>();  
				songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int location, long id) {
						// The ViewHolder tag is set by MyAdapter.getView on every row it builds.
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.checkBox.toggle();
						// isSelected must hold the toggled state, or getView would restore the old
						// tick when the row is redrawn.
						adapter.isSelected.put(location, holder.checkBox.isChecked());
						if (holder.checkBox.isChecked() == true) {
							listStr.add(mp3list.get(location).get("title"));
							adapter.noList.add(location + "");
						}else {
							listStr.remove(mp3list.get(location).get("title"));
							// remove(Object) drops the first equal string, so for duplicate titles
							// listStr may lose an earlier entry; noList removes the exact
							// position.
							adapter.noList.remove(location + "");
						}
					}
				});
		
	}
	
	/**
	 * isSelected and noList are static and shared by every MyAdapter. Constructing a new adapter
	 * calls init, which resets both and so clears any earlier selection.
	 */
	public static class MyAdapter extends BaseAdapter {
		private Context context = null;
		private LayoutInflater inflater = null;
		private List<HashMap<String, String>> list = null;
		private String[] keyString = null;
		private String itemString = null; 
		private int[] idValue = null;
		private static List<String>  noList = null;
		
		/**界面上的CheckBox是否处于选中*/
		public static HashMap<Integer , Boolean> isSelected;  
	

		public MyAdapter(Context context, List<HashMap<String, String>> list,
				int resource, String[] from, int[] to)

		{
			this.context = context;
			this.list = list;
			keyString = new String[from.length];
			idValue = new int[to.length];
			// The from and to arrays are copied, so later changes to the caller's arrays do not
			// affect the rows.
			System.arraycopy(from, 0, keyString, 0, from.length);
			System.arraycopy(to, 0, idValue, 0, to.length);
			inflater = LayoutInflater.from(context);
			init();
		}
		public void init()
	    {   
	        // Seeds false for every position in the list at construction time, so the
	        // isSelected.get(position) unboxing in getView finds a value for each of them.
	        isSelected = new HashMap<Integer, Boolean>();  
	        noList = new ArrayList<String>();
	        for (int i = 0; i < list.size(); i++) {  
	            isSelected.put(i, false);  
	        }  
	    }
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// holder starts null, so each call builds a new ViewHolder, looks up the three views
			// again and stores the holder as the tag that onItemClick reads.
			if (holder == null) {
				holder = new ViewHolder();
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.add_to_menu_list, null);
				}
				holder.musicnameView = (TextView) convertView.findViewById(R.id.musicname);
				holder.playernameView = (TextView) convertView.findViewById(R.id.playername);
				holder.checkBox= (CheckBox) convertView.findViewById(R.id.delete_list_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
				HashMap<String, String> map = list.get(position);
				if (map != null) {
					// The title comes from the first key passed to the constructor, while the
					// artist is read directly by the "Artist" key.
					itemString = map.get(keyString[0]);
					
					holder.musicnameView.setText(itemString);
					holder.playernameView.setText(list.get(position).get("Artist"));
				}
				// The CheckBox must be set on every call, because a reused row may still show the
				// tick from another position.
				holder.checkBox.setChecked(isSelected.get(position));
			return convertView;
		}
		

	}

}
