/*
 * Shows a grid of recommended albums fetched from the server, and opens
 * OnlineSpecialContentActivity for the album that is tapped. A background thread fetches page
 * mPage into mTmpList and posts UPDATE_DATA or LOAD_FAIL to handler. On the main thread, handler
 * stops the load mask and appends the page to mAlbumList. ImageAdapter reads mAlbumList directly,
 * so notifyDataSetChanged is enough to show new albums. Nothing in this class changes mPage, so
 * only page 0 is ever requested.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.LoadMask;

import java.util.ArrayList;
import java.util.HashMap;

public class OnlineSpecialMoreActivity extends Activity {
	private final int UPDATE_DATA = 0;
	private final int LOAD_FAIL = 1;
	/** 页数 */
	private int mPage = 0;
	/**
	 * Filled on the fetch thread and consumed on the main thread by updateArrayList.
	 */
	private ArrayList<HashMap<String, Object>> mTmpList;
	private ServerAccess serverAccess;
	private RelativeLayout headView;
	private ImageButton breakBtn;
	private TextView headText;
	private GridView gridView;
	/**
	 * Every album shown in the grid, in server order; position in the grid is the index into this
	 * list.
	 */
	private ArrayList<HashMap<String, Object>> mAlbumList;
	private ImageAdapter mAdapter;
	/** 遮罩 */
	private LoadMask mLoadMask;
	/** 线程 */
	private Thread accThread;

	/**
	 * The mask is started before the thread, and handler stops it on both success and failure.
	 */
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_more_special);
		init();
		initGlobalValue();
		// initListView must run before the fetch thread, because updateArrayList appends to
		// mAlbumList.
		initListView();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
	}

	private void init() {
		serverAccess = new ServerAccess(this);
		gridView = (GridView) findViewById(R.id.gridview);
		headView = (RelativeLayout) findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		headText.setText("专辑推荐");
		breakBtn.setOnClickListener(onClickListener);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mAlbumList != null) {
					Intent intent = new Intent(OnlineSpecialMoreActivity.this,
							OnlineSpecialContentActivity.class);
					// Index and singer go through as strings. The album title is wrapped in 《》, so
					// "Snow" becomes "《Snow》", which the next screen uses as its heading and sends
					// to the server.
					intent.putExtra("index",
							mAlbumList.get(position).get("index").toString());
					intent.putExtra("singer",
							mAlbumList.get(position).get("singer").toString());
					intent.putExtra("album", "《"
							+ mAlbumList.get(position).get("album").toString()
							+ "》");
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}

		});
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.breakBtn:
				finish();
				overridePendingTransition(R.anim.no_move, R.anim.right_out);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Back closes this screen with the same slide-out animation as the header button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** listView样式设置 */
	private void initListView() {
		mAlbumList = new ArrayList<HashMap<String, Object>>();
		// The adapter reads the outer mAlbumList directly instead of holding its own copy.
		mAdapter = new ImageAdapter(this, R.layout.online_more_special_list);
		gridView.setAdapter(mAdapter);
	}

	/** 全局变量初始化 */
	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		// Registers the endpoint under the key "more_special" before the fetch thread starts.
		GlobalValue.addUrl("more_special",
				"http://www.music-service.example/mobile_api/album_recom.php");
	}

	/** 线程获取信息 */
	protected Runnable runnable = new Runnable() {
		public void run() {
			try {
				// Field names requested for each album; getView and the item click read rows by
				// these keys.
				String str[] = { "album", "listener", "singer", "icon_url",
						"index" };
				mTmpList = new ArrayList<HashMap<String, Object>>();
				mTmpList = serverAccess.getListSpecialMore(str, mPage);
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};

	/** 发送消息－Handler */
	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * A failure only shows a network toast; nothing retries, so a failed first load leaves the
	 * grid empty.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DATA:
				mLoadMask.stopLoad();
				updateArrayList();
				break;
			case LOAD_FAIL:
				mLoadMask.stopLoad();
				Toast.makeText(OnlineSpecialMoreActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** 增加数据 */
	private void updateArrayList() {
		// The adapter is notified only when rows were added; an empty page shows the "no more"
		// hint instead.
		if (mTmpList.size() != 0) {
			int n = mTmpList.size();
			for (int i = 0; i < n; i++) {
				mAlbumList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
			mAdapter.notifyDataSetChanged();
		} else
			Toast.makeText(OnlineSpecialMoreActivity.this,
					R.string.xlistview_footer_hint_no, Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Binds one album per grid cell. It inflates the layout only when no recycled view is given,
	 * and sets the cover image, title, singer and listener count.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private ImageLoader mImageLoader;
		private int lay;
		/**
		 * Overwritten on every getView call with the row being bound.
		 */
		private HashMap<String, Object> map;

		public ImageAdapter(Context c, int lay) {
			mContext = c;
			this.lay = lay;
			mImageLoader = new ImageLoader(c);
		}

		@Override
		public int getCount() {
			return mAlbumList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAlbumList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click handler uses the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(lay, null);
			}
			map = mAlbumList.get(position);
			// The ViewHolder fields are reassigned on every call and used only within this call.
			ViewHolder.imgBg = (ImageView) convertView
					.findViewById(R.id.lay1Img1);
			ViewHolder.mMusicName = (TextView) convertView
					.findViewById(R.id.album1);
			ViewHolder.mSingerName = (TextView) convertView
					.findViewById(R.id.lay1playerName1);
			ViewHolder.mContent = (TextView) convertView
					.findViewById(R.id.lay1countTxt1);
			// If any of the keys is missing, toString throws and the catch skips the rest of the
			// bindings for that cell.
			try {
				mImageLoader.DisplayImage(map.get("icon_url").toString(),
						ViewHolder.imgBg, false, R.drawable.icon_album_default);
				// The title is shown between "<<" and ">>", so "Snow" displays as "<<Snow>>".
				ViewHolder.mMusicName.setText("<<"
						+ map.get("album").toString() + ">>");
				ViewHolder.mSingerName.setText(map.get("singer").toString());
				ViewHolder.mContent.setText(map.get("listener").toString());
			} catch (Exception e) {
			}

			return convertView;
		}

	}

	/**
	 * Its static fields are shared by all cells and hold only the views of the cell being bound at
	 * that moment.
	 */
	static class ViewHolder {
		static TextView mContent;
		static TextView mMusicName;
		static TextView mSingerName;
		static ImageView imgBg;
	}
}
