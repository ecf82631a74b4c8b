/*
 * Shows a paged list of albums beneath a list header that holds an ad gallery with a row of dot
 * indicators. onCreate builds the list, adds the header, shows a load mask and starts `runnable`
 * on a worker thread. That thread fetches an album page into mTmpList and then the ad list into
 * mAdList, posting a message to `handler` after each one. On the main thread, the handler appends
 * albums to mAlbumList on UPDATE_DATA and builds the dots and gallery on UPDATE_ONE. A load-more
 * increments mPage and reruns the whole fetch. Tapping an album or an ad opens its detail screen.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syterio.snowmusic.ListView.XListView;
import com.syterio.snowmusic.adapter.GalleryAdapter;
import com.syterio.snowmusic.adapter.LoaderAdapter;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.LoadMask;
import com.syterio.snowmusic.player.utils.TabHostAnim;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OnlineSpecialActivity extends Activity implements
		XListView.IXListViewListener {
	private XListView listView;
	private View imageView;
	private ImageView mPage0, mPage1, mPage2;
	private ArrayList<HashMap<String, Object>> mAlbumList;
	private ServerAccess serverAccess;
	private Handler mHandler;
	private Thread accThread;
	private LoaderAdapter mAdapter;
	private LoadMask mLoadMask;
	private ViewPager mViewPager;
	/**
	 * UPDATE_DATA means a page of albums is in mTmpList; UPDATE_ONE means the ad list is in
	 * mAdList; LOAD_FAIL means the album page failed.
	 */
	private final int UPDATE_DATA = 0, UPDATE_ONE = 1;
	private final int LOAD_FAIL = 2;
	private ArrayList<HashMap<String, Object>> mTmpList;
	private int mPage = 0;
	private ArrayList<HashMap<String, Object>> mAdList;
	private LinearLayout linearLayout, linearLayout1;
	private Gallery mGallery;
	private GalleryAdapter mGalleryAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_special);
		// init adds the header before setListView sets the adapter, and the first combined album
		// and ad request starts only after the load mask is shown.
		init();
		setListView();
		initGlobalValue();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
	}

	private void init() {
		mHandler = new Handler();
		serverAccess = new ServerAccess(this);
		listView = (XListView) findViewById(R.id.online_special_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(itemClickListener);
		
		// This header holds the gallery and its dot indicator, and it shifts every list position
		// by one; the list gives it no click of its own.
		imageView = LayoutInflater.from(this).inflate(R.layout.image_view, null);
		listView.addHeaderView(imageView, null, false);	
	}

	private void setListView() {
		mAlbumList = new ArrayList<HashMap<String, Object>>();

		String keystring[] = { "album", "listener", "singer" };
		int id[] = { R.id.special_name, R.id.countTxt, R.id.playerName };
		String icon[] = { "icon_url" };
		int face[] = { R.id.face };
		mAdapter = new LoaderAdapter(this, mAlbumList, id, keystring, icon,
				face, R.drawable.icon_album_default,
				R.layout.online_special_list);
		listView.setAdapter(mAdapter);

	}

	/**
	 * Adds one dot per ad to linearLayout1, each ImageView inside its own padded LinearLayout. Dot
	 * 0 gets 'no' and the rest get 'on', the same marking the selection listener gives the current
	 * item. linearLayout is left pointing at the last wrapper, which the selection listener clears
	 * first.
	 */
	private void creatImg() {
		linearLayout1 = (LinearLayout) imageView.findViewById(R.id.linearLayout1);
		for (int i = 0; i < mAdList.size(); i++) {
			linearLayout = new LinearLayout(this);
			ImageView image = new ImageView(this);
			linearLayout.setPadding(5, 5, 5, 5);
			if (i == 0) {
				image.setBackgroundResource(R.drawable.no);
			} else {
				image.setBackgroundResource(R.drawable.on);
			}
			this.linearLayout.addView(image);
			this.linearLayout1.addView(linearLayout);
		}
	}

	/**
	 * Binds a new GalleryAdapter over the current mAdList and sets its click and selection
	 * listeners; it runs after creatImg on each UPDATE_ONE.
	 */
	public void prepare() {
		mGallery = (Gallery) imageView.findViewById(R.id.home_gallery);

		mGalleryAdapter = new GalleryAdapter(this, mAdList);
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(OnlineSpecialActivity.this,
						OnlineAdvContentActivity.class);
				// The ad's 'id' value is the only extra the ad screen gets, and the animation pair
				// is passed to TabHostAnim.set instead of overridePendingTransition.
				intent.putExtra("id", mAdList.get(position).get("id").toString());
				startActivity(intent);
				TabHostAnim.set(R.anim.right_in, R.anim.no_move);

			}
		});
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Clears the dots so the loop below rebuilds all of them with position marked as
				// current.
				linearLayout.removeAllViews();
				linearLayout1.removeAllViews();

				// Example: with three ads and item 1 selected, three wrappers are added, with dot
				// 1 set to 'no' and dots 0 and 2 set to 'on'.
				for (int i = 0; i < mAdList.size(); i++) {
					linearLayout = new LinearLayout(
							OnlineSpecialActivity.this);
					ImageView image = new ImageView(OnlineSpecialActivity.this);
					linearLayout.setPadding(5, 5, 5, 5);
					if (i == position) {
						image.setBackgroundResource(R.drawable.no);
					} else {
						image.setBackgroundResource(R.drawable.on);
					}
					linearLayout.addView(image);
					linearLayout1.addView(linearLayout);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("music_album",
				"http://www.appserver.example/mobile_api/music_album.php");
	}

	/**
	 * One worker run fetches an album page and then the ad list. UPDATE_DATA is sent first so the
	 * albums show without waiting for the ads. Every load-more reruns all of it, so the ads are
	 * fetched and the gallery is rebuilt on each page. An exception in either request ends the
	 * run; if it comes before UPDATE_DATA, LOAD_FAIL is sent instead.
	 */
	protected Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// paged shows that UPDATE_DATA has already been sent, so a failed ad request does not
			// roll back mPage for a page that did load.
			boolean paged = false;
			try {

				String keystring[] = { "album", "listener", "singer",
						"icon_url", "index" };
				mTmpList = new ArrayList<HashMap<String, Object>>();
				mTmpList = serverAccess.getSpecialListOfIndex(keystring, mPage);
				// The page size is stored in serverAccess.netListCount before UPDATE_DATA is sent.
				serverAccess.netListCount = mTmpList.size();

				sendMessage(UPDATE_DATA);
				paged = true;

				mAdList = new ArrayList<HashMap<String, Object>>();
				String[] keystringadv = { "id", "mid", "state", "icon_url",
						"code" };
				// mAdList is replaced only when getListAdv returns, and the gallery reads it when
				// UPDATE_ONE arrives.
				mAdList = serverAccess.getListAdv("3", keystringadv);
				sendMessage(UPDATE_ONE);

			} catch (Exception e) {
				e.printStackTrace();
				if (!paged)
					sendMessage(LOAD_FAIL);
			}
		}
	};

	private void sendMessage(int number) {
		Message msg = new Message();
		msg.what = number;
		handler.sendMessage(msg);
	}

	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DATA:
				mLoadMask.stopLoad();
				// Albums are appended and the list's loading state is ended; the ads follow in a
				// separate UPDATE_ONE.
				updateArrayList();
				onLoad();
				break;
			case LOAD_FAIL:
				// The failed page is fetched again by the next load-more.
				mPage--;
				mLoadMask.stopLoad();
				onLoad();
				Toast.makeText(OnlineSpecialActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			case UPDATE_ONE:
				// creatImg must run before prepare, because the selection listener that prepare
				// sets clears linearLayout, which creatImg assigns.
				creatImg();
				prepare();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void updateArrayList() {
		// Appends the fetched albums and drops mTmpList for the next run to create again; an empty
		// page adds nothing and shows the no-order toast.
		if (mTmpList.size() != 0) {
			int length = mTmpList.size();
			for (int i = 0; i < length; i++) {
				mAlbumList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
			mAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this,
					R.string.xlistview_footer_hint_no_order, Toast.LENGTH_LONG)
					.show();
		}
	}

	private void onLoad() {
		// Ends the pull-refresh and load-more states on both success and failure, so the list
		// accepts the next gesture.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(new Date()));

	}

	@Override
	public void onLoadMore() {
		// fetch the next page after a short delay
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPage++;
				accThread = new Thread(runnable);
				accThread.start();
			}
		}, 1000);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// list positions are shifted by one because of the header view
			Intent myIntent = new Intent(OnlineSpecialActivity.this,
					OnlineSpecialContentActivity.class);
			// Example: the first album row arrives as position 1 and reads mAlbumList index 0; the
			// header sends no clicks because it was added as not selectable.
			myIntent.putExtra("album",
					mAlbumList.get(position - 1).get("album").toString());
			myIntent.putExtra("index",
					mAlbumList.get(position - 1).get("index").toString());
			myIntent.putExtra("singer",
					mAlbumList.get(position - 1).get("singer").toString());
			// The album's name, index and singer go to OnlineSpecialContentActivity as string
			// extras.
			startActivity(myIntent);
			TabHostAnim.set(R.anim.right_in, R.anim.no_move);
		}
	};

	/**
	 * Gives the selected page's dot the 'on' drawable and the other two dots 'no'; positions other
	 * than 0 to 2 leave all three dots unchanged.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.on));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				break;

			case 1:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.on));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				break;

			case 2:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				mPage1.setImageDrawable(getResources().getDrawable(
						R.drawable.no));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.on));
				break;
			}
		}

	}

}
