/*
 * Shows the local songs stored under one "special" value, which is read from the intent extra
 * "spceialName" and queried through DatabaseUtil. setListAdpter builds two static lists in the
 * same order: mp3list of raw row maps, which the adapter displays and edits, and mp3Infos of
 * Mp3Info objects, which is handed to MusicPlayer when a row or the shuffle button starts
 * playback. Each row has a "more" panel with add-to-menu and delete actions. Delete removes an
 * entry at the same index from both lists so that they stay aligned. onResume rebuilds both lists,
 * so changes made on other screens show up when the user returns.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.util.Set;

public class MusicBySpecialActivity extends Activity {

	/**
	 * Read once, when the class loads. The mount check in the delete handler compares against this
	 * stored value, not a fresh reading.
	 */
	private static String sdState = Environment.getExternalStorageState();
	private ImageButton breakBtn;
	private TextView headText;
	private RelativeLayout headView;

	public ListView listView;
	private static ImageLoader mImageLoader;
	private LinearLayout nativeEditLay;

	/**
	 * Index-aligned with mp3list and with the list rows. Item clicks use the row position directly
	 * as an index into this list.
	 */
	static List<Mp3Info> mp3Infos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_by_playername);
		init();
	}

	private LinearLayout music_menu_play;
	static List<HashMap<String, Object>> mp3list;
	private ArrayList<HashMap<String, Object>> array;
	private View lineLayout;

	public void init() {
		mImageLoader = new ImageLoader(this);
		listView = (ListView) this.findViewById(R.id.native_music_list);
		listView.setDivider(null);
		lineLayout = LayoutInflater.from(this).inflate(
				R.layout.line_layout, null);
		// Passing false makes the footer unselectable, so item clicks only arrive for real song
		// rows.
		listView.addFooterView(lineLayout, null, false);
		setListAdpter();

		listView.setOnItemClickListener(itemClickListener);
		nativeEditLay = (LinearLayout) findViewById(R.id.native_edit_lay);
		nativeEditLay.setOnClickListener(onClickListener);
		headView = (RelativeLayout) findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		headText.setText(getIntent().getExtras().getString("spceialName"));
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);

		music_menu_play = (LinearLayout) findViewById(R.id.music_menu_play);
		music_menu_play.setOnClickListener(onClickListener);
		listView.setOnTouchListener(listTouch);

	}

	/**
	 * Runs once from init and again on every onResume. Each run replaces mp3list, mp3Infos and the
	 * adapter.
	 */
	public void setListAdpter() {
		mp3list = new ArrayList<HashMap<String, Object>>();
		DatabaseUtil databaseUtil = new DatabaseUtil(this);
		String special = getIntent().getExtras().getString("spceialName");
		mp3list = databaseUtil.queryMusicBySpecial(special);
		// HashMap equality compares every entry, so only rows that are identical in all keys
		// collapse into one. After the rebuild, the order follows the set's iteration order, not
		// the query order.
		Set<HashMap<String, Object>> set = new HashSet<HashMap<String, Object>>(
				mp3list);
		mp3list.clear();
		mp3list.addAll(set);
		// Gives every row an "imgUrl" key before matching. Later calls to toString on that key
		// therefore never see a missing value.
		for (int i = 0; i < mp3list.size(); i++) {
			mp3list.get(i).put("imgUrl", "");
		}
		array = databaseUtil.getDownload(-1, 1);
		if (array.size() != 0) {
			// For each download record, scans the songs for the first one whose title equals the
			// record's name and copies its icon_url onto that song. Songs without a match keep the
			// empty string.
			for (int i = 0; i < array.size(); i++) {
				for (int j = 0; j < mp3list.size(); j++) {
					if (mp3list.get(j).get("title")
							.equals(array.get(i).get("name"))) {
						mp3list.get(j)
								.put("imgUrl", array.get(i).get("icon_url"));
						break;
					} else {
						if (mp3list.get(j).equals(""))
							mp3list.get(j).put("imgUrl", "");
					}

				}

			}

		}

		mp3Infos = new ArrayList<Mp3Info>();
		for (int i = 0; i < mp3list.size(); i++) {

			Mp3Info mp3Info = new Mp3Info();
			// Each row must carry album, Artist, duration, size, title and url. duration and size
			// must hold text that parses as a long, otherwise building the list throws.
			mp3Info.setAlbum(mp3list.get(i).get("album").toString());
			mp3Info.setArtist(mp3list.get(i).get("Artist").toString());
			mp3Info.setDuration(Long.parseLong(mp3list.get(i).get("duration")
					.toString()));
			mp3Info.setSize(Long.parseLong(mp3list.get(i).get("size")
					.toString()));
			mp3Info.setTitle(mp3list.get(i).get("title").toString());
			mp3Info.setUrl(mp3list.get(i).get("url").toString());
			if (array.size() != 0) {
				// The image URL is only copied when there are download records. getView makes the
				// same check before loading any image.
				mp3Info.setImageUrl(mp3list.get(i).get("imgUrl").toString());
			}
			mp3Infos.add(mp3Info);
		}
		// The adapter keeps a reference to this same mp3list object. Removals made by the delete
		// handler are therefore seen by getCount after notifyDataSetChanged.
		mAdapter = new MyAdapter(this, mp3list, R.layout.native_music_list,
				new String[] { "title", "Artist" }, new int[] {
						R.id.musicName, R.id.playerName });
		listView.setAdapter(mAdapter);
	}

	private OnTouchListener listTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the list closes an open "more" panel. Returning false lets scrolling
			// and item clicks go on as usual.
			mAdapter.hideMore();
			return false;
		}
	};
	private MyAdapter mAdapter;
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.native_edit_lay:
				intent = new Intent(MusicBySpecialActivity.this,
						EditListMusicActivty.class);
				intent.putExtra("activityName", "MusicBySpecialActivity");
				startActivity(intent);
				break;
			case R.id.breakBtn:
				finish();
				overridePendingTransition(R.anim.no_move, R.anim.right_out);
				break;
			case R.id.music_menu_play:
				// The live list size, which deletions on this screen lower. It guards nextInt, which
				// throws on 0.
				if (mp3Infos.size() > 0) {

					intent = new Intent(MusicBySpecialActivity.this,
							MusicPlayerActivity.class);
					Random ran = new Random();
					// Picks a start track at random. For example, with 5 songs nextInt may return
					// 3, and 3 % (5 + 0 + 1) + 0 stays 3, so num is the value nextInt returned.
					int int_ran = ran.nextInt(mp3Infos.size());
					int offset = 0;
					int num = (int_ran % (mp3Infos.size() + offset + 1))
							+ offset;
					// The static fields on MusicPlayer must be set before the activity starts. The
					// player screen reads its list and start position from there.
					MusicPlayer.position = num;
					MusicPlayer.setMp3Info(mp3Infos);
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
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MusicPlayerActivity.isOnline = false;
			Intent intent = new Intent(MusicBySpecialActivity.this,
					MusicPlayerActivity.class);
			// The position can index mp3Infos directly because the list has no header view and
			// both lists share one order.
			Mp3Info mp3Info = mp3Infos.get(position);
			String path = mp3Info.getUrl();
			intent.putExtra("url", path);
			MusicPlayer.position = position;
			MusicPlayer.MUSCI_MSG = 1;
			MusicPlayer.setMp3Info(mp3Infos);
			startActivity(intent);
			overridePendingTransition(R.anim.bottom_in,
					android.R.anim.fade_out);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
	
		// The back key finishes the screen with the slide-out animation, and the event is still
		// passed on to super.
		case KeyEvent.KEYCODE_BACK:

			finish();
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		setListAdpter();
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * Binds mp3list rows to the given layout, filling in the title and artist. It also tracks
	 * which row's "more" panel is open, so that only one is visible at a time.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<HashMap<String, Object>> mItemList;
		private int layout;
		private String[] mKeys;
		private int[] ids;
		int count = 0;
		private Context mContext;
		private View mLastMore;
		private MoreInterface moreInterface;

		public MyAdapter(Context context, List<HashMap<String, Object>> itemList, int layout,
				String[] keys, int[] ids) {
			mItemList = itemList;
			if (itemList == null) {
				count = 0;
			} else {
				count = itemList.size();
			}
			this.layout = layout;
			mKeys = keys;
			this.ids = ids;
			mContext = context;
			mLastMore = null;
		}

		public int getCount() {
			// Reads the live list size rather than the count stored in the constructor, so
			// deletions are reflected.
			return mItemList.size();
		}

		public Object getItem(int position) {
			return mItemList.size();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, with no view reuse. The row's panel therefore
			// starts hidden whenever the row is rebuilt.
			View view = LayoutInflater.from(mContext).inflate(layout, null);
			HashMap<String, Object> hash = mItemList.get(position);
			String name = ((String) hash.get("title"));
			String player = ((String) hash.get("Artist"));
			TextView musicName = (TextView) view.findViewById(R.id.musicName);
			TextView playerName = (TextView) view
					.findViewById(R.id.playerName);
			musicName.setText(name);
			playerName.setText(player);
			ImageView img = (ImageView) view.findViewById(R.id.playerImg);
			if (array.size() != 0) {
				if (!hash.get("imgUrl").toString().equals("")) {
					mImageLoader.DisplayImage(hash.get("imgUrl").toString(),
							img, false, R.drawable.icon_music_default);
				}
			}
			ImageView imgMore = (ImageView) view.findViewById(R.id.moreImg);
			if (imgMore != null) {
				View moreRoot = view.findViewById(R.id.music_more_layout);
				// The panel and both buttons carry the row position as a tag. The more button
				// carries its panel, so the shared listeners can find the right row without a
				// separate view holder.
				moreRoot.setTag(position);
				imgMore.setTag(moreRoot);
				imgMore.setOnClickListener(moreOnClickListener);
				moreRoot.setVisibility(View.GONE);
				Button btnAdd = (Button) moreRoot
						.findViewById(R.id.native_music_btn_add);
				Button btnDel = (Button) moreRoot
						.findViewById(R.id.native_music_btn_del);
				btnAdd.setTag(position);
				btnDel.setTag(position);
				btnAdd.setOnClickListener(AddOnClickListener);
				btnDel.setOnClickListener(DelOnClickListener);
			}
			return view;
		}

		// Shows the item's "more" panel and hides the previously opened one
		private OnClickListener moreOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = (View) v.getTag();
				if (mLastMore != null) {
					mLastMore.setVisibility(View.GONE);
				}
				AnimaAccess animaAccess = new AnimaAccess(
						MusicBySpecialActivity.this);
				Animation a = animaAccess.alphaAnimation(0.0f, 1.0f, 1.0f,
						0.0f, 0, 0, 200, false);
				view.startAnimation(a);
				view.setVisibility(View.VISIBLE);
				// Remembered so that the next open, hideMore and the add action can close this
				// panel.
				mLastMore = view;
			}
		};

		private OnClickListener AddOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				HashMap<String, Object> hash = mp3list.get(position);
				// Hands the chosen row to the next screen through static fields: a one-element
				// mp3list with a matching one-element noList, plus ServerAccess.musicMap.
				// EditAddTo is then started.
				EditListMusicActivty.mp3list = new ArrayList<HashMap<String, Object>>();
				EditListMusicActivty.mp3list.add(hash);
				EditListMusicActivty.noList = new ArrayList<String>();
				EditListMusicActivty.noList.add("0");
				ServerAccess.AddOneMusicToMenu = true;
				ServerAccess.musicMap = hash;
				Intent intent = new Intent(MusicBySpecialActivity.this,
						EditAddTo.class);
				startActivity(intent);
				// The panel holding this button was opened to reach it, so mLastMore points at
				// that panel here.
				mLastMore.setVisibility(View.GONE);
			}
		};

		private OnClickListener DelOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				String musicUrl = mp3list.get(position).get("url").toString();
				String musicTitle = mp3list.get(position).get("title")
						.toString();
				// Two cases follow. If the file exists and is a regular file, it is deleted from
				// disk before the records are cleaned up. If the path no longer exists, only the
				// records are removed. A path that exists but is not a file leaves everything in
				// place.
				File file = new File(musicUrl);
				if (sdState.equals(Environment.MEDIA_MOUNTED)) {
					if (file.exists()) {

						if (file.isFile()) {
							DatabaseUtil databaseUtil = new DatabaseUtil(
									MusicBySpecialActivity.this);
							// Removes the MediaStore audio entry whose DATA column equals this
							// path.
							getContentResolver().delete(
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									MediaStore.Audio.Media.DATA + " = ?",
									new String[] { musicUrl });
							// Playback stops only when the track at the player's current position
							// has the same title as the deleted song. Any exception from that
							// lookup is swallowed, so the delete goes ahead.
							try {
								if (MusicPlayer.musicInfos
										.get(MusicPlayer.position).getTitle()
										.equals(musicTitle)) {
									if (PlayService.mediaPlayer != null)
										PlayService.mediaPlayer.stop();
									MusicPlayer.isPlaying = false;
								}
							} catch (Exception e) {
							}

							file.delete();
							// Both lists drop the same index, which keeps item positions pointing
							// at the matching Mp3Info.
							mp3list.remove(position);
							mp3Infos.remove(position);
							databaseUtil.deleteMusic(musicUrl);
							databaseUtil.deleteDown(musicTitle);
							databaseUtil.deleteMusicMenuByMusicName(musicTitle);
							mAdapter.notifyDataSetChanged();
						}
					} else {

						DatabaseUtil databaseUtil = new DatabaseUtil(
								MusicBySpecialActivity.this);
						getContentResolver().delete(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								MediaStore.Audio.Media.DATA + " = ?",
								new String[] { musicUrl });
						// Nothing may have been played yet, or the player may hold a shorter list.
						if (MusicPlayer.musicInfos != null
								&& MusicPlayer.position < MusicPlayer.musicInfos.size()
								&& MusicPlayer.musicInfos.get(MusicPlayer.position).getTitle()
										.equals(musicTitle)) {
							if (PlayService.mediaPlayer != null)
								PlayService.mediaPlayer.stop();
							MusicPlayer.isPlaying = false;
						}
						mp3list.remove(position);
						mp3Infos.remove(position);
						databaseUtil.deleteMusic(musicUrl);
						// This branch also removes download records by URL, not only by title.
						databaseUtil.deleteDownByUrl(musicUrl);
						databaseUtil.deleteDown(musicTitle);
						databaseUtil.deleteMusicMenuByMusicName(musicTitle);
						// Gives the player the shortened list so that its indexes match the rows
						// that remain.
						MusicPlayer.setMp3Info(mp3Infos);
						mAdapter.notifyDataSetChanged();
					}

				}
				// Shown once the handler finishes, whichever branch ran.
				Toast.makeText(MusicBySpecialActivity.this, "删除成功!",
						Toast.LENGTH_SHORT).show();
			}
		};

		public void hideMore() {
			if (mLastMore != null) {
				// Clearing the reference means a later open or add action will not act on a panel
				// that was already hidden.
				mLastMore.setVisibility(View.GONE);
				mLastMore = null;
			}
		}
	}
}
