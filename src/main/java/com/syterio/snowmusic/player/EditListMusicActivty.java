/*
 * Lets the user tick songs from a list chosen by the "activityName" intent extra, then delete
 * them, add them to a menu, or remove in-progress downloads. onCreate calls init, which finds the
 * views and calls showCheckBoxListView. That method picks the song data, builds a MyAdapter and
 * resets the selection. The selection is kept in three places that the click handlers keep in
 * step: the static MyAdapter.isSelected map of position to checked state, listStr with titles, and
 * the static noList with positions as strings. The delete, add and back handlers end by calling
 * finish().
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.utils.MediaUtil;
import com.syterio.snowmusic.player.utils.MusicPlayer;
import com.syterio.snowmusic.player.utils.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 删除MusicByPlayerActivity MusicBySpecialActivity NativeMusicActivity
 * DownLoadOverActivity的列表
 */
public class EditListMusicActivty extends Activity {
	/**
	 * Titles of the ticked rows, added and removed alongside noList.
	 */
	private ArrayList<Object> listStr = null;
	/**
	 * Select-all toggle state; the next press selects every row when false and clears every row
	 * when true. Ticking single rows does not change it.
	 */
	private boolean selectAll = false;
	/**
	 * Read once when the class is loaded; deletions touch the database and files only when it
	 * equals "mounted".
	 */
	private static String sdState = Environment.getExternalStorageState();
	private static String path = Environment.getExternalStorageDirectory()
			.toString();
	private Button selectAllBtn;
	private TextView headText;
	private RelativeLayout headView;
	private ImageButton breakBtn;
	private MyAdapter adapter;
	/**
	 * Rows shown in the list; positions in noList index into it. The delete code reads "url" and
	 * "title" from each row, and the adapter reads "title" and "Artist".
	 */
	public static List<HashMap<String, Object>> mp3list;
	/**
	 * Songs behind mp3list; select-all walks its length rather than the length of mp3list.
	 */
	public static List<Mp3Info> mp3Infos;
	private ListView songList;
	private Button deleteMusic, addToMenu;
	/**
	 * Ticked positions as decimal strings, in the order they were ticked; being public and static,
	 * they stay reachable after this activity finishes.
	 */
	public static List<String> noList;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.select_all_btn:
				if (!selectAll) {
					selectAll = true;
					selectAllBtn.setBackgroundResource(R.drawable.select_all_yes_bg);
					// Marks every row and records each position; three songs give noList "0", "1",
					// "2". The lists are cleared first so ticked positions are not added twice.
					listStr.clear();
					noList.clear();
					for (int i = 0; i < mp3Infos.size(); i++) {
						MyAdapter.isSelected.put(i, true);
						listStr.add(mp3Infos.get(i).getTitle());
						noList.add(i + "");
					}
					adapter.notifyDataSetChanged();
				} else {
					selectAll = false;
					selectAllBtn.setBackgroundResource(R.drawable.select_all_bgl);
					for (int i = 0; i < mp3Infos.size(); i++) {
						MyAdapter.isSelected.put(i, false);
					}
					listStr.clear();
					noList.clear();
					adapter.notifyDataSetChanged();
				}
				break;
			case R.id.deleteMusic:
				// Downloaded songs are removed by their database index and file only; every other
				// source also clears the media store, song menus and play state.
				if (getIntent().getExtras().get("activityName")
						.equals("DownLoadOverActivity")) {
					DatabaseUtil db = new DatabaseUtil(EditListMusicActivty.this);
					for (int i = 0; i < noList.size(); i++) {// 循环取出同步好的路径进行删除
						HashMap<String, Object> map = mp3list.get(Integer
								.valueOf(noList.get(i)));
						String path = map.get("url").toString();
						File myFile = new File(path);
						// The "index" entry was set from the song id in showCheckBoxListView, so
						// "5" deletes download record 5.
						int idx = Integer.parseInt(map.get("index").toString());
						if (sdState.equals("mounted")) {
							// 先删除库中数据，再删除本地数据
							db.deleteDown(idx);
							if (myFile.exists() && myFile.isFile()) {
								myFile.delete();
							}
						}
					}
				} else {

					for (int i = 0; i < noList.size(); i++) {// 循环取出同步好的路径进行删除
						// mp3list is not changed inside this loop, so every stored position still
						// points at the row that was ticked.
						String path = mp3list.get(Integer.valueOf(noList.get(i)))
								.get("url").toString();
						String title = mp3list.get(Integer.valueOf(noList.get(i)))
								.get("title").toString();
						File myFile = new File(path);
						if (sdState.equals("mounted")) {
							DatabaseUtil db = new DatabaseUtil(EditListMusicActivty.this);
							// 先删除媒体库中的数据
							getContentResolver()
									.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											"_data = ?", new String[] { path });
							// 然后在停止播放音乐
							try {
								// Stops playback only when the current track has the same title;
								// any exception from this lookup is swallowed so the deletion
								// carries on.
								if (MusicPlayer.musicInfos.get(MusicPlayer.position)
										.getTitle().equals(title)) {
									if (PlayService.mediaPlayer != null) {
										PlayService.mediaPlayer.stop();
									}
									MusicPlayer.isPlaying = false;
								}
							} catch (Exception e) {
							}
							db.deleteMusic(path);// 根据路径进行删除
							db.deleteDown(mp3list.get(Integer.valueOf(noList.get(i)))
									.get("title").toString());
							//删除所有歌单中该歌曲
							db.deleteMusicMenuByMusicName(mp3list.get(Integer.valueOf(noList.get(i)))
									.get("title").toString());
							// 最后删除本地数据
							if (myFile.exists() && myFile.isFile()) {
								myFile.delete();

								Integer.parseInt(noList.get(i));
								// The list is written back to the source screen's static field
								// only after the file itself was removed.
								if (getIntent().getExtras().get("activityName")
										.equals("MusicByPlayerActivity")) {
									MusicByPlayerActivity.mp3list = mp3list;
								}
								if (getIntent().getExtras().get("activityName")
										.equals("MusicBySpecialActivity")) {
									MusicBySpecialActivity.mp3list = mp3list;
								}
								if (getIntent().getExtras().get("activityName")
										.equals("NativeMusicActivity")) {
									NativeMusicActivity.mp3list = mp3list;
								}

							}

						}
					}

				}
				// Rebuilds the adapter and empties the selection before the activity closes.
				showCheckBoxListView();// 重新设置
				Toast.makeText(EditListMusicActivty.this, "删除成功", Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case R.id.addToMenu:
				// An empty selection keeps the activity open and shows a prompt.
				if (noList.size() == 0) {
					Toast.makeText(EditListMusicActivty.this, "请先选择歌曲",
							Toast.LENGTH_SHORT).show();
				} else {
					// The intent carries no extras; the chosen positions stay in the public static
					// noList and mp3list.
					Intent intent = new Intent(EditListMusicActivty.this,EditAddTo.class);
					startActivity(intent);
					finish();
				}
				break;
			case R.id.breakBtn:
				finish();
				break;
			}
		}
	};
	private View lineLay;
	private Button mDelOnButton;
	private View mDelLayView;
	
	
	/**
	 * Removes ticked entries from the download manager; it acts only for the "Downloadding"
	 * source, and otherwise a press does nothing.
	 */
	private View.OnClickListener onDownDelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(getIntent().getExtras().get("activityName").equals("Downloadding")){
				try {
					for (int i = 0; i < noList.size(); i++) {

						// noList keeps click order rather than sorted order, which is why every
						// earlier entry is compared below.
						int no = Integer.parseInt(noList.get(i));
						// 前面已删除的条目会使后面的下标前移
						if(i>0){
							// Each earlier deletion at a lower position shifts this entry down by one.
							// Positions 2 and 5 delete entry 2 and then entry 4; 5 and 2 delete entry
							// 5 and then entry 2.
							for (int j = 0; j < i; j++)
								if (Integer.parseInt(noList.get(j)) < Integer.parseInt(noList.get(i)))
									no--;
						}
						
						GlobalValue.g_DownloadManager.deleteDown(no);
					}	
				} catch (Exception e) {
				}
				// Runs even when the loop stopped on an exception, since the catch ignores it.
				Toast.makeText(EditListMusicActivty.this, "删除成功!", Toast.LENGTH_SHORT).show();
				finish();
			}

			
		}
	};

	/**
	 * The launching intent must carry an "activityName" extra; this method, showCheckBoxListView
	 * and the handlers read it with no null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_list_music);
		init();
		if(getIntent().getExtras().get("activityName").equals("Downloadding")){//判断是否为正在下载
			// Only the in-progress download screen shows the extra delete bar wired to
			// onDownDelListener.
			mDelLayView.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Views are looked up before showCheckBoxListView runs, because it sets the adapter on
	 * songList.
	 */
	private void init() {
		songList = (ListView) findViewById(R.id.contacts_delete_list);
		songList.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		// The footer is added as not selectable, so taps on it reach no item handler.
		songList.addFooterView(lineLay, null, false);
		selectAllBtn = (Button) findViewById(R.id.select_all_btn);
		headView = (RelativeLayout) findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		headText.setText("编辑本地音乐");
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		deleteMusic = (Button) findViewById(R.id.deleteMusic);
		addToMenu = (Button) findViewById(R.id.addToMenu);
		mDelLayView = findViewById(R.id.edit_del_lay);
		mDelOnButton = (Button) findViewById(R.id.deletebtn);
		showCheckBoxListView();// 显示列表
		selectAllBtn.setOnClickListener(onClickListener);
		breakBtn.setOnClickListener(onClickListener);
		deleteMusic.setOnClickListener(onClickListener);
		addToMenu.setOnClickListener(onClickListener);

		mDelOnButton.setOnClickListener(onDownDelListener);
	}

	// 自己的Adapter主要用来设置界面各控件的内容
	public static class MyAdapter extends BaseAdapter {
		/**
		 * Static so the activity's handlers and getView share one checked-state map; each new
		 * adapter replaces it.
		 */
		public static HashMap<Integer, Boolean> isSelected;
		private Context context = null;
		private LayoutInflater inflater = null;
		private String[] keyString = null;
		private List<HashMap<String, Object>> list = null;
		private String itemString = null;
		private int[] idValue = null;

		/**
		 * Copies keyString and idValue into new arrays; only keyString[0] is read, as the title
		 * key.
		 */
		public MyAdapter(Context _context, List<HashMap<String, Object>> list,
				int xml, String[] keyString, int[] idValue) {
			context = _context;
			this.list = list;

			this.keyString = new String[keyString.length];
			this.idValue = new int[idValue.length];
			System.arraycopy(keyString, 0, this.keyString, 0, keyString.length);
			System.arraycopy(idValue, 0, this.idValue, 0, idValue.length);

			inflater = LayoutInflater.from(context);
			// 初始化设置CheckBox都为未选择
			init();
		}

		// 初始化isSelected的数据
		public void init() {
			// Also resets the outer static noList, so building any adapter drops the current
			// selection.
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
			// Every row reports id 0; the click handlers work by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ViewHolder is made on every call, so row views are looked up again even when
			// convertView is recycled.
			ViewHolder viewHolder = null;
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.add_to_menu_list, null);
				}
				viewHolder.musicnameView = (TextView) convertView
						.findViewById(R.id.musicname);
				viewHolder.playernameView = (TextView) convertView
						.findViewById(R.id.playername);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.delete_list_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> map = list.get(position);
			if (map != null) {
				itemString = (String) map.get(keyString[0]);
				viewHolder.musicnameView.setText(itemString);
				viewHolder.playernameView.setText(list.get(position).get("Artist")
						.toString());
			}
			// The checkbox is set from isSelected on every call, so a recycled row shows the state
			// of its new position.
			viewHolder.checkBox.setChecked(isSelected.get(position));
			return convertView;
		}

	}

	// 根据来源界面填充列表，并重置各CheckBox的选择状态
	public void showCheckBoxListView() {
		// 用来填入数据
		if (getIntent().getExtras().get("activityName")
				.equals("MusicByPlayerActivity")) {
			// These two sources share the caller's lists by reference; no copy is made.
			mp3Infos = MusicByPlayerActivity.mp3Infos;
			mp3list = MusicByPlayerActivity.mp3list;
		} else if (getIntent().getExtras().get("activityName")
				.equals("MusicBySpecialActivity")) {
			mp3Infos = MusicBySpecialActivity.mp3Infos;
			mp3list = MusicBySpecialActivity.mp3list;
		} else if (getIntent().getExtras().get("activityName")
				.equals("DownLoadOverActivity")) {
			// Uses the static mp3Infos as it stands; this branch does not load it, so it must
			// already be set.
			mp3list = new ArrayList<HashMap<String, Object>>();

			for (Mp3Info mp3 : mp3Infos) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", mp3.getTitle());
				map.put("Artist", mp3.getArtist());
				map.put("duration", String.valueOf(mp3.getDuration()));
				map.put("size", String.valueOf(mp3.getSize()));
				map.put("url", mp3.getUrl());
				// The song id becomes "index", which the delete handler parses to remove the
				// download record.
				map.put("index", mp3.getId());
				map.put("album", mp3.getAlbum());
				mp3list.add(map);
			}
		} else if (getIntent().getExtras().get("activityName").equals("Downloadding")) {
			mp3list = new ArrayList<HashMap<String, Object>>();
			for (Mp3Info mp3 : mp3Infos) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", mp3.getTitle());
				map.put("Artist", mp3.getArtist());
				// Duration and size are stored as the integer 0, not as strings as in the other
				// branches.
				map.put("duration", 0);
				map.put("size", 0);
				map.put("index", mp3.getId());
				map.put("url", mp3.getUrl());
				map.put("album",mp3.getAlbum());
				mp3list.add(map);
			}
		} 
		else if (getIntent().getExtras().get("activityName")
				.equals("NativeMusicActivity")) {
			MediaUtil mediaUtil = new MediaUtil();
			// Only this source reloads songs here, through MediaUtil; its rows have no "index"
			// entry.
			mp3Infos = mediaUtil.getMp3Infos(EditListMusicActivty.this);
			mp3list = new ArrayList<HashMap<String, Object>>();
			for (Mp3Info mp3 : mp3Infos) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", mp3.getTitle());
				map.put("Artist", mp3.getArtist());
				map.put("duration", String.valueOf(mp3.getDuration()));
				map.put("size", String.valueOf(mp3.getSize()));
				map.put("album", mp3.getAlbum());
				map.put("url", mp3.getUrl());
				mp3list.add(map);
			}
		}

		// 填充适配器
		adapter = new MyAdapter(
				EditListMusicActivty.this, mp3list, R.layout.add_to_menu_list,
				new String[] { "title", "Artist" }, new int[] {
						R.id.musicname, R.id.playername });
		songList.setAdapter(adapter);

		// Both lists start empty after each rebuild, which keeps them in step with the fresh
		// isSelected map.
		listStr = new ArrayList<Object>();
		noList = new ArrayList<String>();
		songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The holder set in getView gives this row's checkbox; toggling it here makes the
				// whole row act as the tick target.
				ViewHolder holder = (ViewHolder) view.getTag();
				// 改变CheckBox的状态
				holder.checkBox.toggle();
				MyAdapter.isSelected.put(position, holder.checkBox.isChecked());
				if (holder.checkBox.isChecked() == true) {
					listStr.add(mp3list.get(position).get("title"));
					noList.add(position + "");

				} else {
					listStr.remove(mp3list.get(position).get("title"));
					// Removes the string equal to this position, not the element at that index,
					// because the argument is a String.
					noList.remove((position + ""));

				}
			}
		});
	}

}
