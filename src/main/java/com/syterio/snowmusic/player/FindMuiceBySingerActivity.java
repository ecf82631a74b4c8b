/*
 * Shows a scrollable list of songs for one fixed singer and index, loaded page by page from a
 * server, and opens the player on a tap. onCreate builds the views and the adapter over
 * mMusicList, then starts a worker thread that runs runnable to fetch page mPage into mTmpList.
 * The worker reports UPDATE_DATA or LOAD_FAIL to handler, which runs on the main thread, appends
 * the page and stops the load-more footer. Each pull-up calls onLoadMore, which waits one second,
 * moves to the next page and starts a new fetch. A tapped row hands mMusicList and the row
 * position to MusicPlayerActivity through static fields.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.ListView.XListView;
import com.syterio.snowmusic.adapter.OnlineListAdapter;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.interfaces.MoreInterface;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public class FindMuiceBySingerActivity extends Activity implements
    XListView.IXListViewListener {

  private XListView listView = null;
  private RelativeLayout headView;
  private TextView headText;
  private ImageButton breakBtn;
  private View lineLay;
  /**
   * Holds the page from the latest fetch until handler appends it to mMusicList, after which it is
   * set to null.
   */
  private ArrayList<HashMap<String, Object>> mTmpList;
  private OnlineListAdapter mAdapter;
  private ServerAccess serverAccess;
  private Thread accThread;
  private final int UPDATE_DATA = 0;
  private final int LOAD_FAIL = 1;
  private ArrayList<HashMap<String, Object>> mMusicList;
  /**
   * Zero-based page sent to the server: page 0 loads at start, the first load-more fetches 1, and
   * if that fails LOAD_FAIL sets it back to 0 so the next load-more asks for 1 again.
   */
  private int mPage = 0;
  /**
   * Used only to delay load-more, unlike handler, which receives fetch results.
   */
  private Handler mHandler;
  private View.OnTouchListener listTouch = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Any touch on the list closes an open more panel; returning false still lets the list
      // scroll and take clicks.
      mAdapter.hideMore();
      return false;
    }
  };
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.breakBtn:
          finish();
          break;
        default:
          break;
      }
    }
  };
  /**
   * Both callbacks only toast the row position; the have flag is not read.
   */
  private MoreInterface mMoreInterface = new MoreInterface() {

    @Override
    public void OnClickDownload(int position) {
      Toast.makeText(FindMuiceBySingerActivity.this,
          "click download " + Integer.toString(position), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnClickConllect(int position, Boolean have) {
      Toast.makeText(FindMuiceBySingerActivity.this,
          "click conllect " + Integer.toString(position), Toast.LENGTH_SHORT).show();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must run before setContentView, because Android rejects window features requested after
    // content is set.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.online_special_content);
    init();
    initGlobalValue();
    setListView();
    // Runs after setup, so serverAccess, the URL and the adapter all exist before the first page
    // arrives.
    accThread = new Thread(runnable);
    accThread.start();
  }

  public void init() {
    mHandler = new Handler();
    serverAccess = new ServerAccess(this);
    listView = (XListView) findViewById(R.id.my_collect_single_list);
    listView.setPullLoadEnable(true);
    listView.setXListViewListener(this);
    headView = (RelativeLayout) findViewById(R.id.headLay);
    headText = (TextView) headView.findViewById(R.id.head_text);
    breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
    breakBtn.setOnClickListener(onClickListener);
    listView.setDivider(null);
    lineLay = LayoutInflater.from(this).inflate(R.layout.line_layout, null);
    // Passing false makes the divider footer unselectable, so it cannot be clicked.
    listView.addFooterView(lineLay, null, false);
    listView.setOnTouchListener(listTouch);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(FindMuiceBySingerActivity.this, MusicPlayerActivity.class);
        // The player reads the list and position from static fields, so these must be set before
        // startActivity.
        MusicPlayerActivity.mOlineMusicList = mMusicList;
        MusicPlayer.position = position;
        MusicPlayerActivity.isOnline = true;
        startActivity(intent);
      }
    });

  }

  private void setListView() {
    // The adapter keeps this list, and later pages are appended into it, so it must never be
    // swapped for a new one.
    mMusicList = new ArrayList<HashMap<String, Object>>();
    // keys and views pair by index: name fills musicName and singer fills playerName; icon_url
    // loads into face, with icon_music_default as the default drawable.
    String[] keys = new String[] {
        "name", "singer"
    };
    int[] views = new int[] {R.id.musicName, R.id.playerName};
    String[] keysImage = new String[] {
      "icon_url"
    };
    int[] viewsImage = new int[] {
      R.id.face
    };
    mAdapter =
        new OnlineListAdapter(this, mMusicList, views, keys, keysImage, viewsImage,
            R.drawable.icon_music_default, R.layout.online_special_content_list);
    mAdapter.addInterfaceOnMore(mMoreInterface);
    listView.setAdapter(mAdapter);
  }

  private void initGlobalValue() {
    GlobalValue.initSDAddr();
    // Registers the album list endpoint under the key album_music_list.
    GlobalValue.addUrl("album_music_list", "http://www.musicapp.example/mobile_api/album_music_list.php");
  }

  private void sendMessage(int what) {

    Message msg = new Message();
    msg.what = what;
    handler.sendMessage(msg);

  }

  /**
   * Created on the main thread, so result handling and adapter changes run on the UI thread.
   */
  protected Handler handler = new Handler() {
    public void handleMessage(android.os.Message msg) {
      switch (msg.what) {
        case UPDATE_DATA:
          updateArrayList();
          onLoad();
          break;
        case LOAD_FAIL:
          // The failed page is fetched again by the next load-more.
          mPage--;
          onLoad();
          Toast.makeText(FindMuiceBySingerActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
          break;
        default:
          break;
      }

      super.handleMessage(msg);
    };
  };

  /**
   * Copies the fetched page onto the end of the shown list in order, then drops the temporary list
   * and redraws.
   */
  private void updateArrayList() {
    if (mMusicList != null) {
      int count = mTmpList.size();
      for (int i = 0; i < count; i++) {
        mMusicList.add(mTmpList.get(i));
      }
      mTmpList.clear();
      mTmpList = null;
    }
    mAdapter.notifyDataSetChanged();

  }

  /**
   * Runs on a worker thread so the network fetch stays off the UI thread; it never touches the
   * adapter and hands the page over by message. On an exception it sends LOAD_FAIL, and the list
   * stays unchanged.
   */
  protected Runnable runnable = new Runnable() {

    @Override
    public void run() {
      try {
        // Fields asked for each song: the two shown as text, icon_url for the image, plus index
        // and file.
        String[] keys =
            {
                "name", "singer", "index", "file", "icon_url"
            };
        mTmpList = new ArrayList<HashMap<String, Object>>();
        // Fixed query values, sent with the current mPage and an empty last argument.
        String index = "25";
        String singer = "南措";
        mTmpList = serverAccess.getAlbumMusicList(keys, index, singer, mPage,
            "");
        sendMessage(UPDATE_DATA);// 向Handler发送更新信息，并执行
      } catch (Exception e) {
        e.printStackTrace();
        sendMessage(LOAD_FAIL);
      }
    }
  };

  private void onLoad() {
    // Ends the footer's loading state after both success and failure, so another load-more can
    // start.
    listView.stopLoadMore();
  }

  @Override
  public void onLoadMore() {
    // After a 1000 ms delay, this raises mPage on the main thread and starts a new worker for that
    // page.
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
