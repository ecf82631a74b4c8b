/*
 * Runs an online search for the query passed in the intent extra "content" and shows the matching
 * albums, singers and songs in one pull-to-load list. Each new search or load-more starts a
 * background thread on the shared runnable. That thread fetches one page of each kind into temp
 * lists and posts a message tagged with its own thread. The main-thread handler merges the page
 * into mAllList, regroups it with sort() and refreshes the adapter. Song rows open a pop-out panel
 * for download, collect and share, whose state lives in mLastMore and the collect flags. Past
 * queries are kept as a comma-separated history in shared preferences, which feeds the
 * autocomplete box.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.ListView.XListView;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.LoadMask;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements the XListView listener so that the list's load-more gesture calls onLoadMore.
 */
public class OnlineSearch extends Activity implements XListView.IXListViewListener {

	private XListView mListView;
	private RankingListAdapter mAdapter;
	private Handler mHandler;
	private ImageButton breakBtn;
	private ImageLoader mImageLoader;
	private LayoutInflater inflater;
	private DisplayMetrics dm;
	private DatabaseUtil mDB;
	private PopupWindow popupWindow;
	private AutoCompleteTextView onlineSearchEdt;
	private Button searchbuttonclear;

	private String content;
	private ServerAccess serverAccess;

	/**
	 * Hold one fetched page of each kind between the background fetch and updateArrayList on the
	 * main thread, which appends them to mAllList and then sets them to null.
	 */
	private ArrayList<HashMap<String, Object>> mTmpSpecialList;
	private ArrayList<HashMap<String, Object>> mTmpMusicList;
	private ArrayList<HashMap<String, Object>> mTmpSingerList;
	
	/**
	 * Rebuilt by sort() after each page. mMusicList is the song list handed to the player, and the
	 * album and singer counts give the row offset of the first song.
	 */
	private ArrayList<HashMap<String, Object>> mSpecialList;
	private ArrayList<HashMap<String, Object>> mMusicList;
	private ArrayList<HashMap<String, Object>> mSingerList;
	/**
	 * Every row shown, read directly by the adapter on each call. Each map carries a "search_type"
	 * of 0 for an album, 1 for a singer or 2 for a song.
	 */
	private ArrayList<HashMap<String, Object>> mAllList;

	/**
	 * The newest fetch thread. The handler ignores messages posted by any other thread.
	 */
	private Thread accThread;

	/**
	 * Zero-based page for the next fetch. A new search resets it to 0, load-more raises it, and a
	 * failed fetch lowers it again.
	 */
	private int mPage;

	private LoadMask mLoadMask;

	private final int UPDATE_THREE = 3;
	private final int LOAD_FAIL = 4;

	/**
	 * The song row's action panel that is now shown, or null. At most one panel is open, because
	 * opening one hides the previous one.
	 */
	private View mLastMore;

	/**
	 * Set each time a panel opens, from the database state of that row. The collect button reads
	 * bConllectHave to choose between adding and removing.
	 */
	private boolean bConllectHave = false; // 收藏 已存在
	private boolean bDownloadHave = false; // 下载 已存在

	/**
	 * Copied from the clicked row before delRunnable starts, because that thread reads these
	 * fields and takes no arguments.
	 */
	private int nindex;
	private boolean bHave;

	private SimpleAdapter mHintAdapter;
	private ArrayList<HashMap<String, Object>> mHintList;
	private ListView mHintListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_serach);
		// Created before setListView because the adapter's getCount reads it as soon as the
		// adapter is attached.
		mAllList = new ArrayList<HashMap<String, Object>>();
		init();
		initGlobalValue();
		mLoadMask = new LoadMask(this);
		// The mask stays up until the handler receives the first page or its failure.
		mLoadMask.startLoad();
		setListView();
		// The first search uses the query from the launching intent and page 0.
		accThread = new Thread(runnable);
		accThread.start();

		mDB = new DatabaseUtil(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		mHandler = new Handler();
		mImageLoader = new ImageLoader(this);
		// The launching intent must carry extras holding a "content" string. Without any extras,
		// getExtras returns null and this line throws.
		content = getIntent().getExtras().getString("content");
		serverAccess = new ServerAccess(this);
		mListView = (XListView) findViewById(R.id.my_collect_single_list);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);

		onlineSearchEdt = (AutoCompleteTextView) findViewById(R.id.onlineSearchEdt);

		mListView.setOnTouchListener(listTouch);
		breakBtn = (ImageButton) findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);

		searchbuttonclear = (Button) findViewById(R.id.searchbuttonclear);

		searchbuttonclear.setOnClickListener(onClickListener);

		mListView.setOnItemClickListener(itemClickListener);
		onlineSearchEdt.addTextChangedListener(textWatcher);
		initAutoComplete("history", onlineSearchEdt);
		
		onlineSearchEdt
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only the keyboard's search action runs a query. True is returned for every
                // action, so the editor's default handling never runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
        			inputMethodManager.hideSoftInputFromWindow(OnlineSearch.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
        			content = onlineSearchEdt.getText().toString();
        			if (content.equals("")) {
        				Toast.makeText(OnlineSearch.this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
        			} else {
        				saveHistory("history", onlineSearchEdt);  
        				// Clearing the list, resetting the page and replacing accThread restart
        				// paging for the new query. Any fetch still running for the old query is
        				// dropped by the handler, because it is no longer accThread.
        				mAllList.clear();
        				mPage = 0;
        				mLoadMask = new LoadMask(OnlineSearch.this);
        				mLoadMask.startLoad();
        				accThread = new Thread(runnable);
        				accThread.start();
        			}
        			// The history dropdown is closed after every search action, including one with
        			// an empty query.
        			onlineSearchEdt.dismissDropDown();
                }
                return true;
             }
        });
		
		onlineSearchEdt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
	        	// Reloads the history on each tap, so queries saved since the last load appear in
	        	// the dropdown.
	        	initAutoComplete("history", onlineSearchEdt);
	        	AutoCompleteTextView v = (AutoCompleteTextView)view;
	        	v.showDropDown();
			}
		});
	}

	private TextWatcher textWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the screen with a slide-out animation. The key event still goes to the
			// superclass afterwards.
			finish();
			overridePendingTransition(R.anim.no_move,R.anim.right_out);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setListView() {
		mAdapter = new RankingListAdapter(this);
		mListView.setAdapter(mAdapter);
	}


	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		// the fetch thread that sends it, so that the handler can tell a replaced fetch
		msg.obj = Thread.currentThread();
		// Sent to handler, which was created on the main thread, so the result is processed where
		// views may be changed.
		handler.sendMessage(msg);
	}

	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		// Registers the endpoint under the key "search" in GlobalValue.
		GlobalValue.addUrl("search",
				"http://www.tunes.example/mobile_api/search.php");
	}

	class ViewHolder01 {
		TextView specialSpecialName;
		TextView musicSpecialName;
		ImageView face;
	}

	class ViewHolder02 {
		TextView musicMusicName;
		TextView musicPlayerName;
		TextView typeText;
	}

	class ViewHolder03 {
		TextView singerPlayerName;
		ImageView singerFace;
	}
	
	/**
	 * Maps each mAllList entry to one of three row layouts by its "search_type". Every call
	 * inflates a new row and holder, so convertView is never reused.
	 */
	private class RankingListAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater inflater;

		/**
		 * The constants' values, not their names, match search_type: TYPE_1 (0) is an album,
		 * TYPE_2 (1) is a singer and TYPE_3 (2) is a song.
		 */
		final int TYPE_1 = 0;
		final int TYPE_2 = 1;
		final int TYPE_3 = 2;
		
		public RankingListAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mAllList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAllList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			// A map without a numeric "search_type" throws here, so every entry must have passed
			// through updateArrayList.
			int type = Integer.parseInt(mAllList.get(position)
					.get("search_type").toString());
			
			System.out.println(type+"type-----------------");
			ViewHolder01 holder01;
			ViewHolder02 holder02;
			ViewHolder03 holder03;
			switch (type) {
			case TYPE_1:
				convertView = inflater.inflate(R.layout.onlie_search_special,parent, false);
				holder01 = new ViewHolder01();
				holder01.specialSpecialName = (TextView) convertView.findViewById(R.id.specialName);
				holder01.musicSpecialName = (TextView) convertView.findViewById(R.id.musicName);
				holder01.face = (ImageView) convertView.findViewById(R.id.face);
				convertView.setTag(holder01);
				
				map = new HashMap<String, Object>();
				map = mAllList.get(position);
				// A missing key makes toString throw. The empty catch leaves the rest of the row
				// at its layout defaults.
				try {
					holder01.specialSpecialName.setText(map.get("album").toString());
					holder01.musicSpecialName.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(),holder01.face, false,R.drawable.icon_album_default);
				} catch (Exception e) {}
				break;
			case TYPE_2:
				convertView = inflater.inflate(R.layout.online_player_content_list, parent, false);
				holder03 = new ViewHolder03();
				holder03.singerPlayerName = (TextView) convertView.findViewById(R.id.playerName);
				holder03.singerFace = (ImageView) convertView.findViewById(R.id.face);
				holder03.singerFace.setBackgroundResource(R.drawable.icon_singer_default);
				convertView.setTag(holder03);
				
				map = new HashMap<String, Object>();
				map = mAllList.get(position);
				try {
					holder03.singerPlayerName.setText(map.get("singer").toString());
					mImageLoader.DisplayImage(map.get("icon_url").toString(), holder03.singerFace, false,R.drawable.icon_singer_default);
				} catch (Exception e) {}
				break;
			case TYPE_3:
				convertView = inflater.inflate(R.layout.online_search_music,parent, false);
				holder02 = new ViewHolder02();
				holder02.musicMusicName = (TextView) convertView.findViewById(R.id.musicName);
				holder02.musicPlayerName = (TextView) convertView.findViewById(R.id.playerName);
				holder02.typeText = (TextView) convertView.findViewById(R.id.type);
				convertView.setTag(holder02);
				
				map = new HashMap<String, Object>();
				map = mAllList.get(position);
				try {
					holder02.musicMusicName.setText(map.get("name").toString());
					holder02.musicPlayerName.setText(map.get("singer").toString());
					// Only songs whose "lan" equals "3366" get the marker text; other songs keep
					// the layout's text.
					if (map.get("lan").equals("3366")) {
						holder02.typeText.setText("藏");
					}
				} catch (Exception e) {}

				ImageView imgMore = (ImageView) convertView.findViewById(R.id.moreImg);
				if (imgMore != null) {

					View moreView = convertView.findViewById(R.id.music_more_lay);
					// the panel's tag is the row's index into mAllList
					moreView.setTag(position);
					
					// imgMore's tag is the panel itself, so its click handler reaches the panel
					// without a view lookup.
					imgMore.setTag(moreView);
					imgMore.setOnClickListener(moreOnClickListener);

					// A newly bound song row starts with its panel closed. Binding any song row
					// also closes and forgets the open panel, so scrolling closes it.
					moreView.setVisibility(View.GONE);
					if (mLastMore != null) {
						mLastMore.setVisibility(View.GONE);
						mLastMore = null;
					}
					
					Button btnDownload = (Button) moreView
							.findViewById(R.id.onHotList_btn_download);
					Button btnConllect = (Button) moreView
							.findViewById(R.id.onHotList_btn_conllect);
					Button btnShare = (Button) moreView
							.findViewById(R.id.onHotList_btn_share);

					// Each button's tag is the row position, which its listener parses back into
					// an index into mAllList.
					btnDownload.setTag(position);
					btnConllect.setTag(position);
					btnShare.setTag(position);

					btnDownload.setOnClickListener(downloadOnClickListener);
					btnConllect.setOnClickListener(conllectOnClickListener);
					btnShare.setOnClickListener(shareOnClickListener);

				}
				break;
			}
			return convertView;
		}

		/**
		 * Called on every touch of the list to close the open panel.
		 */
		public void hideMore() {
			if (mLastMore != null) {
				mLastMore.setVisibility(View.GONE);
				mLastMore = null;
			}
		}

		private View.OnClickListener moreOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					
				// Closes any other open panel first, then reads this song's database state to
				// choose the button images.
				View moreView = (View) v.getTag();
				if (mLastMore != null) {
					mLastMore.setVisibility(View.GONE);
				}; 
				
				int index = Integer.parseInt(moreView.getTag().toString());
				
				Button btnDownload = (Button) moreView
						.findViewById(R.id.onHotList_btn_download);
				Button btnConllect = (Button) moreView
						.findViewById(R.id.onHotList_btn_conllect);

				// The row's "index" value is the id used by both database checks and by the later
				// collect calls.
				int uid = Integer.parseInt(mAllList.get(index).get("index")
						.toString());

				// Stored in fields, not locals, because the collect button reads bConllectHave
				// after the panel is shown.
				bConllectHave = mDB.haveConllect(uid);
				if (bConllectHave == true) {
					btnConllect
							.setBackgroundDrawable(mContext
									.getResources()
									.getDrawable(
											R.drawable.btn_collect_have));
				} else {
					btnConllect.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.onlinelike));
				}

				bDownloadHave = mDB.haveDownload(uid);
				if (bDownloadHave == true) {
					btnDownload
							.setBackgroundDrawable(mContext
									.getResources()
									.getDrawable(
											R.drawable.btn_download_have));
				} else {
					btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.onlinedownload));
				}
				
				AnimaAccess animaAccess = new AnimaAccess(mContext);
				// Fades the panel in over 200 ms. It then becomes mLastMore, the panel that later
				// clicks and touches close.
				moreView.startAnimation(animaAccess.alphaAnimation(0, 1, 1,0, 0, 0, 200, false));
				moreView.setVisibility(View.VISIBLE);		
				mLastMore = moreView; 
			}
		};

		private View.OnClickListener conllectOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int position = Integer.parseInt(v.getTag().toString());
				// A positive ServerAccess.uid means a user is signed in. Otherwise the login
				// screen opens and nothing is collected.
				if (ServerAccess.uid > 0) {
					int index;
					index = Integer.parseInt(mAllList.get(position).get("index")
							.toString());
					
					// nindex and bHave must be set before the thread starts, because delRunnable
					// reads them instead of taking arguments.
					nindex = index;
					
					bHave = bConllectHave;
					// Toggles the state: a song not yet collected is inserted locally and added on
					// the server, and a collected one is deleted in both places. The toast appears
					// at once and does not wait for the server call, whose failures are ignored.
					if (bConllectHave == false) {
						
						mDB.insertConllect(index, ServerAccess.uid);

						Thread thread = new Thread(delRunnable);
						thread.start();
						
						Toast.makeText(OnlineSearch.this, "收藏成功!",
								Toast.LENGTH_LONG).show();
					} else {
						
						mDB.deleteConllect(index);

						Thread thread = new Thread(delRunnable);
						thread.start();
						
						Toast.makeText(OnlineSearch.this, "已删除收藏!",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(OnlineSearch.this, LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in,
							R.anim.left_out);
				}
				mLastMore.setVisibility(View.GONE);
			}
		};

		private View.OnClickListener downloadOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map = mAllList.get(position);
				
				// Checks the local database again instead of using the bDownloadHave flag that was
				// set when the panel opened.
				DatabaseUtil db = new DatabaseUtil(OnlineSearch.this);
				boolean bhave=db.haveDownload(Integer.parseInt(map.get("index").toString()));
				
				if (bhave)
					Toast.makeText(OnlineSearch.this, "已存在该下载!",
							Toast.LENGTH_LONG).show();
				else {
					// Hands the whole row map to the shared download manager. The panel closes
					// only when a download was added; it stays open when the download already
					// existed.
					GlobalValue.g_DownloadManager.addDownload(map);
						
					Toast.makeText(OnlineSearch.this, "已加入下载!",
						Toast.LENGTH_LONG).show();
					mLastMore.setVisibility(View.GONE);
				}
			}
		};

		private View.OnClickListener shareOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					// Any failure while building or showing the share sheet is ignored, and the
					// panel still closes afterwards.
					int position = Integer.parseInt(v.getTag().toString());
					HashMap<String, Object> map = new HashMap<String, Object>();
					map = mAllList.get(position);

					ShareSDK.initSDK(OnlineSearch.this);
					OnekeyShare oks = new OnekeyShare();

					// 分享时Notification的图标和文字
					oks.setNotification(R.drawable.ic_launcher, "分享");
					// text是分享文本
					oks.setText("我在藏族音乐App上发现一首很好听的歌<"+map.get("name").toString()+"> 分享给大家听听。");

					// 是否直接分享（true则直接分享）
					oks.setSilent(false);
					// 去自定义不同平台的字段内容
					 oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

						public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
						}
					});

					oks.show(OnlineSearch.this);
				} catch (Exception e) {
				}
				mLastMore.setVisibility(View.GONE);
			}
		};
	}

	private View.OnTouchListener listTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			mAdapter.hideMore();
			// Returns false so the touch still reaches the list for scrolling and item clicks.
			return false;
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long arg3) {

			// Each type opens a different screen: 0 shows an album's contents, 2 opens the player,
			// and any other type shows a singer's list.
			int type = Integer.parseInt(mAllList.get(position).get("search_type").toString());
			
			if (type==0) {
				Intent intent = new Intent(OnlineSearch.this, OnlineSpecialContentActivity.class);
				intent.putExtra("album", mAllList.get(position).get("album").toString());
				intent.putExtra("index", mAllList.get(position).get("index").toString());
				intent.putExtra("singer", mAllList.get(position).get("singer").toString());
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else if (type==2) {
				Intent intent = new Intent(OnlineSearch.this, MusicPlayerActivity.class);
				// The player receives the whole grouped song list through static fields rather
				// than through the intent.
				MusicPlayerActivity.mOlineMusicList = mMusicList;
				// sort() puts albums first, then singers, then songs, so the song's index in
				// mMusicList is the row position minus both counts. With 3 albums and 2 singers,
				// row 6 is song 1.
				MusicPlayer.position = position - (mSpecialList.size())-(mSingerList.size());
				MusicPlayerActivity.isOnline=true;
				MusicPlayer.MUSCI_MSG=1;
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_in, android.R.anim.fade_out);
			} else {
				Intent intent = new Intent(OnlineSearch.this, OnlinePlayerContentListActivity.class);
				intent.putExtra("index", mAllList.get(position).get("index").toString());
				intent.putExtra("singer", mAllList.get(position).get("singer").toString());
				startActivity(intent);
			}
		}
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.breakBtn:
				finish();
				overridePendingTransition(R.anim.no_move,R.anim.right_out);
				break;
			
			case R.id.searchbuttonclear:
				// The search button follows the keyboard search path but leaves the keyboard and
				// the dropdown as they are.
				content = onlineSearchEdt.getText().toString();
				if (content.equals("")) {
					Toast.makeText(OnlineSearch.this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					saveHistory("history", onlineSearchEdt);  
					mAllList.clear();
					mPage = 0;
					mLoadMask = new LoadMask(OnlineSearch.this);
					mLoadMask.startLoad();
					accThread = new Thread(runnable);
					accThread.start();
				}
				break;
	
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs off the main thread with the nindex and bHave copied on click. bHave true removes the
	 * collect on the server, false adds it, and any exception is dropped.
	 */
	protected Runnable delRunnable = new Runnable() {
		public void run() {
			try {
				ServerAccess serverAccess = new ServerAccess(OnlineSearch.this);
	
				if (bHave == true) {
					serverAccess.delToConllect(nindex, ServerAccess.uid, new String[0]);
				} else {
					serverAccess.addToConllect(nindex, ServerAccess.uid, new String[0]);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Created as a field on the main thread, so results from fetch threads are handled on the main
	 * thread, where views may be changed.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A fetch that a new search has replaced is dropped; only accThread's page is shown.
			if (msg.obj != accThread) {
				return;
			}
			switch (msg.what) {
			// It stops the mask before merging the fetched page into the list.
			case UPDATE_THREE:
				mLoadMask.stopLoad();
				updateArrayList();
				onLoad();
				break;
			case LOAD_FAIL:
				// The failed page is fetched again by the next load-more.
				mPage--;
				mLoadMask.stopLoad();
				onLoad();
				Toast.makeText(OnlineSearch.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * All three fetches must finish before UPDATE_THREE is posted. If any of them throws, LOAD_FAIL
	 * is sent and the list is not updated. One fetch runs at a time, since all share the temp lists.
	 */
	protected Runnable runnable = new Runnable() {
		
		@Override
		public synchronized void run() {
			try {
				// Each call passes a key array, the query and the page. The adapter and click
				// handlers later read keys such as "index", "singer" and "icon_url" from the
				// returned maps.
				String[] keys = {"album","listener","singer","icon_url","index"};
				mTmpSpecialList = new ArrayList<HashMap<String, Object>>();
				mTmpSpecialList = serverAccess.getAlbumListAtSearch(keys, content, mPage);
				
				String[] keys2 = {"name","listener","singer","icon_url","index","code","music_file","lan","artist_id"};
				mTmpMusicList = new ArrayList<HashMap<String, Object>>();
				mTmpMusicList = serverAccess.getMusicListAtSearch(keys2, content, mPage);
				
				String[] key3 = {"singer","icon_url","index","code"};
				mTmpSingerList = new ArrayList<HashMap<String, Object>>();
				mTmpSingerList = serverAccess.getSingerListAtSearch(key3, content, mPage);
				
				sendMessage(UPDATE_THREE);
				
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};
	
	private void updateArrayList() {
		
		// Runs on the main thread from the handler. It appends songs (type 2), then albums (0),
		// then singers (1), and sort() then regroups them.
		int count = mTmpMusicList.size();
		for (int i=0;i<count;++i) {
			HashMap<String, Object> map = mTmpMusicList.get(i);
			map.put("search_type", 2);
			mAllList.add(map);
		}
		// An empty song page shows the footer's no-more hint; an empty album or singer page shows
		// nothing.
		if (mTmpMusicList.size()==0) {
			Toast.makeText(this, R.string.xlistview_footer_hint_no, Toast.LENGTH_LONG).show();
		}
		// The temp lists are nulled, so only the next fetch fills them again.
		mTmpMusicList.clear();
		mTmpMusicList = null;
		count = mTmpSpecialList.size();
		for (int i=0;i<count;++i) {
			HashMap<String, Object> map = mTmpSpecialList.get(i);
			map.put("search_type", 0);
			mAllList.add(map);
		}
		mTmpSpecialList.clear();
		mTmpSpecialList = null;
		
		count = mTmpSingerList.size();
		for (int i=0;i<count;++i) {
			HashMap<String, Object> map = mTmpSingerList.get(i);
			map.put("search_type", 1);
			mAllList.add(map);
		}
		mTmpSingerList.clear();
		mTmpSingerList = null;
		
		// sort() replaces mAllList with a new list, and notifyDataSetChanged then redraws the rows
		// from it.
		sort();
		mAdapter.notifyDataSetChanged();
	}

	// regroups the results as albums, then singers, then songs
	private void sort() {
		// array keeps the old list object while mAllList is rebuilt as a new one.
		ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String, Object>>();
		array = mAllList;
		mMusicList = new ArrayList<HashMap<String, Object>>();
		mSpecialList = new ArrayList<HashMap<String, Object>>();
		mSingerList = new ArrayList<HashMap<String, Object>>();
		mAllList = new ArrayList<HashMap<String, Object>>();
		
		// Makes three passes, one per type in the order 0, 1, 2, keeping the original order within
		// each type. The side lists are filled only in the first pass, so each entry is added
		// once. For example, [M1, A1, G1, M2, A2] becomes [A1, A2, G1, M1, M2], with mMusicList
		// [M1, M2].
		for (int j=0;j<3;++j) {
			for (int i=0;i<array.size();++i) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map = array.get(i);
				int type = Integer.parseInt(map.get("search_type").toString());
				if (type==j) {
					mAllList.add(map);
				}
				if (j==0) {
					if (type==2) {
						mMusicList.add(map);
					}
					if (type==0) {
						mSpecialList.add(map);
					}
					if (type==1) {
						mSingerList.add(map);
					}
				}
			}
		}
		// The old list is emptied only after the copy; its maps live on in the new lists.
		array.clear();
		array = null;
	}
	
	private void onLoad() {
		// Stops both the pull-refresh header and the load-more footer, whichever was running, and
		// stamps the current time.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
	}

	@Override
	public void onLoadMore() {
		// After a one-second delay, the next page is requested. The footer stops when the page
		// arrives or fails. The new page is appended to mAllList and regrouped by sort().
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPage++;
				// Replacing accThread also makes the handler drop the result of any earlier fetch
				// that is still running.
				accThread = new Thread(runnable);
				accThread.start();
			}
		}, 1000);
	}

	
	private void initAutoComplete(String field,AutoCompleteTextView auto) {
        SharedPreferences sp = getSharedPreferences("network_url",
                Activity.MODE_PRIVATE);
        // Reads the "history" key whatever field is passed. Entries are separated by commas and
        // stored newest first.
        String longhistory = sp.getString("history", "");
        String[] hisArrays = longhistory.split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.online_user_list_item, hisArrays);
        // Only the first 50 entries, which are the 50 most recent, are offered.
        if(hisArrays.length > 50){
            String[] newArrays = new String[50];
            System.arraycopy(hisArrays, 0, newArrays, 0, 50);
            adapter = new ArrayAdapter<String>(this,
                    R.layout.online_user_list_item, newArrays);
        }
        auto.setAdapter(adapter);
        auto.setDropDownHeight(250);
        // A threshold of 1 starts suggestions after one typed character, and gaining focus opens
        // the dropdown at once.
        auto.setThreshold(1);
        auto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
	        	AutoCompleteTextView view = (AutoCompleteTextView)v;
	        	if (hasFocus) {
	        		view.showDropDown();
	        	}
			}
		});
	}
	
	private void saveHistory(String field,AutoCompleteTextView auto) {
        String text = auto.getText().toString();
        SharedPreferences sp = getSharedPreferences("network_url",
                Activity.MODE_PRIVATE);
        String longhistory = sp.getString(field, "");
        // Wrapping the text in commas makes the test match whole entries only. With history
        // "tara,lhasa," and text "ta", ",tara,lhasa," lacks ",ta,", so the history becomes
        // "ta,tara,lhasa,". An entry that already exists is not moved to the front.
        if (!("," + longhistory).contains("," + text + ",")) {
            StringBuilder sb = new StringBuilder(longhistory);
            sb.insert(0, text + ",");
            sp.edit().putString("history", sb.toString()).commit();
        }
    }
}
