/*
 * Lists the local songs of one artist, named by the "playerName" intent extra, from the app
 * database, and lets the user play one, shuffle-play them, add one to a menu or delete it.
 * setListAdpter rebuilds two parallel static lists in init and again on every resume: mp3list
 * holds the row maps for the adapter, and mp3Infos holds the Mp3Info objects given to MusicPlayer,
 * so one row position indexes both. Playback starts by writing MusicPlayer's static fields before
 * MusicPlayerActivity is started. The inner adapter shows one action panel at a time and removes a
 * deleted row from both lists together.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.syterio.snowmusic.player.interfaces.MoreInterface;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class MusicByPlayerActivity extends Activity {
	
	/**
	 * Static and rebuilt by setListAdpter from mp3list in the same order, so its index i always
	 * describes row i of the list view.
	 */
	static List<Mp3Info> mp3Infos;
	static List<HashMap<String, Object>> mp3list;
	private View lineLayout;
	public ListView listView;
	private LinearLayout nativeEditLay;
	private RelativeLayout headView;
	private TextView headText;
	private ImageButton breakBtn;
	private LinearLayout music_menu_play;
	private MyAdapter mAdapter;
	private ArrayList<HashMap<String, Object>> array;
	/**
	 * Read once when the class loads, so the delete handler sees the storage state from that
	 * moment, not the state at the time of the click.
	 */
	private static String sdState = Environment.getExternalStorageState();
	private static ImageLoader mImageLoader;
	private View.OnTouchListener listTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Any touch on the list closes the open action panel; returning false lets the
			// ListView still handle scrolling and clicks.
			mAdapter.hideMore();

			return false;
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.native_edit_lay:
				Intent localIntent = new Intent(MusicByPlayerActivity.this,
						EditListMusicActivty.class);
				localIntent.putExtra("activityName", "MusicByPlayerActivity");
				startActivity(localIntent);
				break;
			case R.id.breakBtn:
				finish();
				overridePendingTransition(R.anim.no_move, R.anim.right_out);
				break;
			case R.id.music_menu_play:

				// The size > 0 guard matters because Random.nextInt(0) throws
				// IllegalArgumentException. The live list size counts deletions on this screen.
				if (mp3Infos.size() > 0) {

					Intent intent = new Intent(MusicByPlayerActivity.this,
							MusicPlayerActivity.class);
					Random random = new Random();
					int min = 0;
					int max = mp3Infos.size();

					// For a list of 5, nextInt gives 0 to 4 and % 6 leaves it unchanged, so the
					// start index is always a valid position in mp3Infos.
					min = random.nextInt(mp3Infos.size()) % (max - min + 1)
							+ min;

					MusicPlayer.setMp3Info(mp3Infos);
					MusicPlayer.position = min;
					MusicPlayer.MUSCI_MSG = 1;
					MusicPlayer.PLAY_ORDER = 1;
					MusicPlayerActivity.isOnline = false;
					startActivity(intent);
					overridePendingTransition(R.anim.bottom_in,
							android.R.anim.fade_out);
				}
				break;
			}

		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MusicPlayerActivity.isOnline = false;
			Intent localIntent = new Intent(MusicByPlayerActivity.this,
					MusicPlayerActivity.class);

			// The footer was added as not selectable, so position only comes from song rows and
			// indexes mp3Infos directly.
			Mp3Info mp3Info = mp3Infos.get(position);
			String url = mp3Info.getUrl();
			localIntent.putExtra("url", url);

			MusicPlayer.position = position;
			MusicPlayer.MUSCI_MSG = 1;
			MusicPlayer.setMp3Info(mp3Infos);
			startActivity(localIntent);
			overridePendingTransition(R.anim.bottom_in, android.R.anim.fade_out);

		}
	};

	@Override
	protected void onResume() {

		// Rebuilds the lists from the database so that changes made on other screens, such as the
		// edit screen, appear on return. On first launch this runs a second time, after init.
		setListAdpter();
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_by_playername);
		init();
	}

	public void init() {
		mImageLoader = new ImageLoader(this);
		listView = (ListView) this.findViewById(R.id.native_music_list);
		listView.setDivider(null);
		lineLayout = LayoutInflater.from(this).inflate(R.layout.line_layout,
				null);
		// The footer is added before setListAdpter sets the adapter, which older ListView versions
		// require.
		listView.addFooterView(lineLayout, null, false);
		setListAdpter();
		listView.setOnItemClickListener(itemClickListener);

		nativeEditLay = (LinearLayout) this.findViewById(R.id.native_edit_lay);
		nativeEditLay.setOnClickListener(onClickListener);

		headView = (RelativeLayout) this.findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		// getExtras returns null when the intent has no extras, so whatever starts this screen
		// must pass "playerName".
		headText.setText(this.getIntent().getExtras().getString("playerName"));
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);

		music_menu_play = (LinearLayout) this
				.findViewById(R.id.music_menu_play);
		music_menu_play.setOnClickListener(onClickListener);

		listView.setOnTouchListener(listTouch);
	}

	/**
	 * Queries the artist's songs, removes duplicates, attaches cover URLs from the download
	 * records, and then builds mp3Infos and a new adapter. The order matters, because mp3Infos
	 * must be built from the list after deduplication to stay aligned with the rows.
	 */
	public void setListAdpter() {
		mp3list = new ArrayList<HashMap<String, Object>>();
		DatabaseUtil dbUtil = new DatabaseUtil(MusicByPlayerActivity.this);

		String playerNameString = this.getIntent().getExtras()
				.getString("playerName");
		mp3list = dbUtil.queryMusicByPlayer(playerNameString);
		// HashMap equality compares contents, so two identical rows collapse into one; the set
		// does not keep the query's order.
		HashSet h = new HashSet(mp3list);// list 将重复的数据转到set中，去掉了重复的数据

		mp3list.clear();

		mp3list.addAll(h);

		// 获取网络图片URL
		for (int i = 0; i < mp3list.size(); i++) {
			// Every row starts with an empty "imgUrl" so that the lookups below and getView can
			// call toString and equals on it.
			mp3list.get(i).put("imgUrl", "");

		}
		// Download records are matched by name: for each record, the first row whose "title"
		// equals its "name" takes its "icon_url".
		array = dbUtil.getDownload(-1, 1);
		if (array.size() != 0) {
			for (int i = 0; i < array.size(); i++) {
				for (int j = 0; j < mp3list.size(); j++) {

					if (mp3list.get(j).get("title")
							.equals(array.get(i).get("name"))) {
						mp3list.get(j).put("imgUrl", array.get(i).get("icon_url"));
						break;

					} else {
						if (mp3list.get(j).get("imgUrl").equals("")) {
							mp3list.get(j).put("imgUrl", "");

						}
					}
				}

			}
		}

		mp3Infos = new ArrayList<Mp3Info>();
		for (int i = 0; i < mp3list.size(); i++) {
			Mp3Info mp3Info = new Mp3Info();
			mp3Info.setAlbum(mp3list.get(i).get("album").toString());
			mp3Info.setArtist(mp3list.get(i).get("Artist").toString());
			// Duration and size are stored as text in the row map, so a value that is not a number
			// throws NumberFormatException here.
			mp3Info.setDuration(Long.parseLong(mp3list.get(i).get("duration")
					.toString()));
			mp3Info.setSize(Long.parseLong(mp3list.get(i).get("size").toString()));
			mp3Info.setTitle(mp3list.get(i).get("title").toString());
			mp3Info.setUrl(mp3list.get(i).get("url").toString());
			// When there are no download records, no image URL is set on any Mp3Info.
			if (array.size() != 0) {
				mp3Info.setImageUrl(mp3list.get(i).get("imgUrl").toString());
			}
			mp3Infos.add(mp3Info);
		}

		mAdapter = new MyAdapter(MusicByPlayerActivity.this, mp3list,
				R.layout.native_music_list, new String[] { "title", "Artist" },
				new int[] { R.id.musicName, R.id.playerName });
		listView.setAdapter(mAdapter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;
		}
		// After finishing with the slide-out animation, the key is still passed to the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds the row maps to rows; each row has a "more" icon that opens a panel with add and
	 * delete buttons. mLastMore tracks the one panel that is open.
	 */
	private class MyAdapter extends BaseAdapter {
		private Context mContext;

		private List<HashMap<String, Object>> mItemList;

		private int layout;

		private String[] mKeys;

		private int[] ids;
		private MoreInterface moreInterface;
		private View mLastMore;
		int count = 0;
		/**
		 * The icon's tag holds its row's panel. The panel that was open before is hidden first,
		 * then the new one fades in and becomes mLastMore.
		 */
		private View.OnClickListener moreOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				View view = (View) v.getTag();

				if (mLastMore != null) {

					mLastMore.setVisibility(View.GONE);
				}

				AnimaAccess mAnimaAccess = new AnimaAccess(
						MusicByPlayerActivity.this);
				view.startAnimation(mAnimaAccess.alphaAnimation(0, 1, 1, 0, 0,
						0, 200, false));
				view.setVisibility(View.VISIBLE);
				mLastMore = view;
			}
		};

		/**
		 * Hands the single tapped row to EditListMusicActivty and ServerAccess through their
		 * static fields, with "0" in noList, and then opens EditAddTo.
		 */
		private View.OnClickListener AddOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int position = Integer.parseInt(v.getTag().toString());

				HashMap<String, Object> item = mp3list.get(position);
				EditListMusicActivty.mp3list = new ArrayList<HashMap<String, Object>>();
				EditListMusicActivty.mp3list.add(item);

				EditListMusicActivty.noList = new ArrayList<String>();
				EditListMusicActivty.noList.add("0");
				ServerAccess.AddOneMusicToMenu = true;
				ServerAccess.musicMap = item;
				Intent intent = new Intent(MusicByPlayerActivity.this,
						EditAddTo.class);
				startActivity(intent);

				mLastMore.setVisibility(View.GONE);

			}
		};

		/**
		 * Deletes one song from the media store, the disk and the database tables, and removes it
		 * from mp3list and mp3Infos at the same index. It only does this when storage was mounted
		 * and the path is a regular file or no longer exists. The toast shows in every case.
		 */
		private View.OnClickListener DelOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int position = Integer.parseInt(v.getTag().toString());

				String path = mp3list.get(position).get("url").toString();
				String musicNameString = mp3list.get(position).get("title")
						.toString();
				File file = new File(path);

				if (sdState.equals(Environment.MEDIA_MOUNTED)) {
					if (file.exists()) {
						if (file.isFile()) {
							DatabaseUtil dbUtil = new DatabaseUtil(
									MusicByPlayerActivity.this);

							getContentResolver()
									.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											MediaStore.Audio.Media.DATA + " = ?",
											new String[] { path });
							file.delete();
							// Playback is stopped only when the current track's title matches this
							// song; any exception from the lookup is ignored so the deletion goes
							// on.
							try {
								if (MusicPlayer.musicInfos
										.get(MusicPlayer.position).getTitle()
										.equals(musicNameString)) {
									if (PlayService.mediaPlayer != null) {

										PlayService.mediaPlayer.stop();
									}

									MusicPlayer.isPlaying = false;
								}
							} catch (Exception e) {

							}
							mp3list.remove(position);
							mp3Infos.remove(position);

							// 删除数据库
							dbUtil.deleteMusic(path);
							dbUtil.deleteDown(musicNameString);

							dbUtil.deleteMusicMenuByMusicName(musicNameString);
							mAdapter.notifyDataSetChanged();

						}
					}
					// 本地歌曲被清理
					else {
						// The file is already gone, so only the media store, the database rows
						// (also looked up by URL) and the lists are cleared, and MusicPlayer is
						// given the shortened list.
						DatabaseUtil dbUtil = new DatabaseUtil(
								MusicByPlayerActivity.this);

						getContentResolver()
								.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										MediaStore.Audio.Media.DATA + " = ?",
										new String[] { path });

						try {
							if (MusicPlayer.musicInfos
									.get(MusicPlayer.position).getTitle()
									.equals(musicNameString)) {
								if (PlayService.mediaPlayer != null) {

									PlayService.mediaPlayer.stop();
								}

								MusicPlayer.isPlaying = false;
							}
						} catch (Exception e) {

						}
						mp3list.remove(position);
						mp3Infos.remove(position);

						// 删除数据库
						dbUtil.deleteMusic(path);
						dbUtil.deleteDownByUrl(path);
						dbUtil.deleteDown(musicNameString);

						dbUtil.deleteMusicMenuByMusicName(musicNameString);

						MusicPlayer.setMp3Info(mp3Infos);
						mAdapter.notifyDataSetChanged();

					}

				}

				Toast.makeText(MusicByPlayerActivity.this, "删除成功!",
						Toast.LENGTH_SHORT).show();

			}
		};

		/**
		 * Called from the list's touch listener; clearing mLastMore means the next panel click has
		 * nothing to hide.
		 */
		public void hideMore() {
			if (mLastMore != null) {
				mLastMore.setVisibility(View.GONE);
				mLastMore = null;
			}
		}

		public MyAdapter(Context context, List<HashMap<String, Object>> items,
				int layoutId, String[] keys, int[] ids) {
			this.mItemList = items;
			if (items == null) {
				count = 0;
			} else {
				count = items.size();
			}

			this.layout = layoutId;
			this.mKeys = keys;
			this.ids = ids;
			this.mContext = context;
			mLastMore = null;

		}

		@Override
		public int getCount() {
			// Reads the live list size rather than count, so rows removed by the delete handler
			// disappear after notifyDataSetChanged.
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

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// A new row is inflated on every call, so each row is bound again and its panel starts
			// hidden.
			view = LayoutInflater.from(mContext).inflate(layout, null);
			HashMap<String, Object> item = mItemList.get(position);

			String musicNameString = (String) item.get("title");
			String playerString = (String) item.get("Artist");

			TextView mNameText = (TextView) view.findViewById(R.id.musicName);
			TextView mPlayerText = (TextView) view.findViewById(R.id.playerName);
			ImageView mPlayerImg = (ImageView) view
					.findViewById(R.id.playerImg);

			// A cover is loaded only when download records exist and this row got a non-empty URL;
			// otherwise the layout's own image stays.
			if (array.size() == 0) {

			} else if (item.get("imgUrl").toString().equals("")) {

			} else {

				mImageLoader.DisplayImage(item.get("imgUrl").toString(),
						mPlayerImg, false, R.drawable.icon_music_default);
			}

			mNameText.setText(musicNameString);
			mPlayerText.setText(playerString);

			ImageView imgMore = (ImageView) view.findViewById(R.id.moreImg);
			if (imgMore != null) {
				View moreLayout = view.findViewById(R.id.music_more_layout);
				// The panel and both buttons carry the row position, and the icon carries the
				// panel, which is how the click listeners find their row.
				moreLayout.setTag(Integer.valueOf(position));
				imgMore.setTag(moreLayout);

				imgMore.setOnClickListener(moreOnClickListener);

				moreLayout.setVisibility(View.GONE);

				Button btnAdd = (Button) moreLayout
						.findViewById(R.id.native_music_btn_add);
				Button btnDel = (Button) moreLayout
						.findViewById(R.id.native_music_btn_del);

				btnAdd.setTag(Integer.valueOf(position));
				btnDel.setTag(Integer.valueOf(position));

				btnAdd.setOnClickListener(AddOnClickListener);
				btnDel.setOnClickListener(DelOnClickListener);

			}
			return view;
		}

	}
}
