/*
 * Shows a paged list of recommended singers fetched from a server, and tapping one opens that
 * singer's song list. onCreate builds the views and adapter, shows a load mask and starts a worker
 * thread running `runnable`. That thread asks ServerAccess for page mPage, leaves the rows in
 * mTmpList and posts UPDATE_DATA or LOAD_FAIL to `handler`. On the main thread, the handler
 * appends the rows to mSingerList, refreshes the adapter and ends the list's loading state. A
 * load-more increments mPage after one second and runs the same runnable on a new thread.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.ListView.XListView;
import com.syterio.snowmusic.adapter.LoaderAdapter;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.LoadMask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OnlineSingerMoreActivity extends Activity implements
		XListView.IXListViewListener {
	private XListView listView;
	private ArrayList<HashMap<String, Object>> mSingerList;
	private TextView headText;
	private ImageButton breakBtn;
	private ServerAccess serverAccess;
	private ArrayList<HashMap<String, Object>> mTmpList;
	private Handler mHandler;
	private Thread accThread;
	private LoaderAdapter mAdapter;
	private LoadMask mLoadMask;
	private RelativeLayout headView;
	private View lineLay;
	/**
	 * Message codes posted from runnable to handler: UPDATE_DATA once a page is in mTmpList,
	 * LOAD_FAIL once the request has thrown.
	 */
	private final int UPDATE_DATA = 0;
	private final int LOAD_FAIL = 1;
	/**
	 * Zero-based page sent to getListSingerMore; it grows one step per load-more and steps back
	 * when that page fails.
	 */
	private int mPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.online_player_content);

		// init must run first because it finds listView, which setListView binds to; the load mask
		// is shown before the first request starts on its own thread.
		init();
		initGlobalValue();
		setListView();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		accThread = new Thread(runnable);
		accThread.start();
	}

	/**
	 * Finds the list and header views, makes this activity the list's pull and load-more listener,
	 * sets the header title and click handlers, and binds an empty adapter.
	 */
	public void init() {
		mHandler = new Handler();

		serverAccess = new ServerAccess(this);
		listView = (XListView) findViewById(R.id.my_collect_single_list);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setDivider(null);
		lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
		headView = (RelativeLayout) findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		headText.setText("歌手推荐");

		setOnClickListener();
		setListView();

	}

	private void setOnClickListener() {
		breakBtn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OnlineSingerMoreActivity.this.finish();
				overridePendingTransition(R.anim.no_move, R.anim.right_out);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows map one-to-one onto mSingerList, so the tapped position indexes it
				// directly; the singer's 'index' and 'singer' values go to
				// OnlinePlayerContentListActivity as string extras.
				if (mSingerList != null) {
					Intent myIntent = new Intent(OnlineSingerMoreActivity.this,
							OnlinePlayerContentListActivity.class);
					myIntent.putExtra("index", mSingerList.get(position)
							.get("index").toString());
					myIntent.putExtra("singer", mSingerList.get(position)
							.get("singer").toString());
					startActivity(myIntent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: /* 点击了返回键 */
			finish();
			// Back uses the same slide-out animation as the header button, and the key is still
			// passed on to super.
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds a new LoaderAdapter over a new empty mSingerList, showing 'singer' in playerName and
	 * loading 'icon_url' into face, with the default singer icon until it loads. Each call
	 * replaces the list and adapter that are in use.
	 */
	private void setListView() {
		mSingerList = new ArrayList<HashMap<String, Object>>();

		String keystring[] = { "singer" };
		int id[] = { R.id.playerName };
		String icon[] = { "icon_url" };
		int face[] = { R.id.face };
		mAdapter = new LoaderAdapter(this, mSingerList, id, keystring, icon,
				face, R.drawable.icon_singer_default,
				R.layout.online_player_content_list);
		listView.setAdapter(mAdapter);

	}

	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("hot_singer",
				"http://www.appserver.example/mobile_api/hot_singer.php");
	}

	/**
	 * Runs on a worker thread and only fills mTmpList; the list and adapter change later in
	 * handleMessage. If the request throws, LOAD_FAIL is sent instead.
	 */
	protected Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				String keystring[] = { "singer", "listener", "icon_url",
						"index", "code" };
				mTmpList = new ArrayList<HashMap<String, Object>>();
				mTmpList = serverAccess.getListSingerMore(keystring, mPage);

				sendMessage(UPDATE_DATA);

			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};

	private void sendMessage(int number) {
		Message msg = new Message();
		msg.what = number;
		// handler is created on the main thread along with the activity, so sending through it
		// moves the worker's result onto the main thread.
		handler.sendMessage(msg);
	}

	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DATA:

				mLoadMask.stopLoad();
				updateArrayList();
				onLoad();
				break;
			case LOAD_FAIL:
				// The failed page is fetched again by the next load-more.
				mPage--;
				mLoadMask.stopLoad();
				onLoad();
				Toast.makeText(OnlineSingerMoreActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void updateArrayList() {
		// Appends the page to the shown list and drops mTmpList, which the next run creates again;
		// an empty page adds nothing and shows the no-singer toast.
		if (mTmpList.size() != 0) {
			int length = mTmpList.size();
			for (int i = 0; i < length; i++) {
				mSingerList.add(mTmpList.get(i));
			}
			mTmpList.clear();
			mTmpList = null;
			mAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this,
					R.string.xlistview_footer_hint_no_singer,
					Toast.LENGTH_LONG).show();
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

}
