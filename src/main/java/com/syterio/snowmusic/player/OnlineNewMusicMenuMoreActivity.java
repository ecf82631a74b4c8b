/*
 * Shows a grid of album entries loaded from a server. onCreate builds the views, gives the grid an
 * empty list and its adapter, registers the "group_list" URL and puts up a load mask, then starts
 * a worker thread. The worker fills mTmpList from serverAccess and posts UPDATE_DATA or LOAD_FAIL
 * to handler. On the UI thread, handler drops the mask and either copies mTmpList into mMenuList
 * or shows a network toast. mPage is never changed here, so only page 0 is fetched. Tapping a cell
 * opens OnlineHotMenuContentActivity with that entry's music and id.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class OnlineNewMusicMenuMoreActivity extends Activity {
	
	private ServerAccess serverAccess;
	private Handler mHandler;
	private ImageAdapter mAdapter;
	private GridView gridView;
	private View imageView;
	private RelativeLayout headView;
    private TextView headText;
    private ImageButton breakBtn;
    private Thread accThread;
    /**
     * Message codes that the worker sends through sendMessage and that handler switches on.
     */
    private final int UPDATE_DATA = 0;
    private final int LOAD_FAIL = 1;
    private int mPage = 0;
    private ProgressDialog pd;
    private LoadMask mLoadMask;
    /**
     * Backing list for the grid adapter. Rows are only ever appended to it, in updateArrayList.
     */
    private ArrayList<HashMap<String, Object>> mMenuList;
    /**
     * Set by the worker thread, then read and set to null by updateArrayList once UPDATE_DATA
     * arrives.
     */
    private ArrayList<HashMap<String, Object>> mTmpList;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.online_new_muisc_menu_more);		
		init();
		// setListView must run before the worker thread starts: updateArrayList appends to
		// mMenuList, which is created there.
		setListView();
		initGlobalValue();
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad();
		// The server request runs on a worker thread, off the UI thread. The load mask stays up
		// until the first UPDATE_DATA or LOAD_FAIL message arrives.
		accThread =new Thread(runnable);
		accThread.start();
	}
	
	private void init() {		
		mHandler = new Handler(); 
		serverAccess = new ServerAccess(this);
		gridView = (GridView) findViewById(R.id.gridview); 
		imageView = LayoutInflater.from(this).inflate(R.layout.image_view, null);
		headView = (RelativeLayout) this.findViewById(R.id.headLay);
		headText = (TextView) headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton) headView.findViewById(R.id.breakBtn);
		headText.setText("特选专辑");
		breakBtn.setOnClickListener(onClickListener);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String index = mMenuList.get(position).get("id").toString();
				String music = mMenuList.get(position).get("music").toString();
				// The entry opens unless both fields are empty. For example, id "12" with music ""
				// still opens the content screen; only "" with "" is ignored.
				if (!index.equals("") || !music.equals("")) {				
					Intent intent = new Intent(OnlineNewMusicMenuMoreActivity.this, OnlineHotMenuContentActivity.class);
					intent.putExtra("music", music);
					intent.putExtra("index", index);
					startActivity(intent);
					// Applied after startActivity, this sets the slide-in animation for the screen
					// being opened.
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
	 * The back key finishes with the same slide-out as breakBtn. The event is still passed on to
	 * super afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void setListView() {
		mMenuList = new ArrayList<HashMap<String, Object>>();
		mAdapter = new ImageAdapter(this, R.layout.online_new_music_menu_more_list);
		gridView.setAdapter(mAdapter);
	}
	
	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("group_list", "http://www.app-server.example/mobile_api/group_list.php");	
	}
	
	/**
	 * The adapter reads the activity's mMenuList directly. That list is changed only in
	 * updateArrayList, on the UI thread, and notifyDataSetChanged follows.
	 */
	private class ImageAdapter extends BaseAdapter {
		  
		private Context mContext;
		private int lay;
		private HashMap<String, Object> map;
		private ImageLoader mImageLoader;
		
		   public ImageAdapter(Context c, int lay){
			   mContext = c;
			   this.lay = lay;
			   mImageLoader=new ImageLoader(c);
		   }
		   
		   @Override
		   public int getCount() {
		    	// Before the first page arrives this returns 0, so the grid shows no cells.
		    	return mMenuList.size();
		   }
		   
		   @Override
		   public Object getItem(int position) {
		    	return mMenuList.get(position);
		   }
		   
		   @Override
		   public long getItemId(int position) {
		    	// Every item reports id 0. The click listener works from position instead.
		    	return 0;
		   }
		   
		   @Override
		   public View getView(final int position, View convertView, ViewGroup parent) {
			   // A recycled cell is reused as it is, and a new one is inflated only when none is
			   // offered.
			   if (convertView == null) {
				   convertView = LayoutInflater.from(mContext).inflate(lay, null); 
			   }
				   
			   map = mMenuList.get(position);

			   // The static holder fields are overwritten on every call and used at once. Each
			   // call therefore writes to the child views of the convertView it was given.
			   ViewHolder.imgBg = (ImageView) convertView.findViewById(R.id.lay4Img1);
			   ViewHolder.mMusicName = (TextView) convertView.findViewById(R.id.lay4MusicName1);
			   ViewHolder.mContent = (TextView) convertView.findViewById(R.id.lay4countTxt1);

			   // If any value throws here, for example a key with no value, the rest of this block
			   // is skipped and the cell keeps whatever it last showed.
			   try {
				    mImageLoader.DisplayImage(map.get("icon_url").toString(), ViewHolder.imgBg, false, R.drawable.icon_album_default);
					ViewHolder.mMusicName.setText(map.get("music").toString());
					ViewHolder.mContent.setText(map.get("listener").toString());
			   } catch (Exception e) {
				   e.printStackTrace();
			   }
				   
		       return convertView;  
		   }

		   
	  }
	
	/**
	 * handler was created on the UI thread together with the activity, so messages sent from the
	 * worker are handled there.
	 */
	private void sendMessage(int id) {
		Message msg = new Message();
		msg.what = id;
		handler.sendMessage(msg);
	}
	
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DATA:
				mLoadMask.stopLoad();
				updateArrayList();
				break;
			case LOAD_FAIL:
				mLoadMask.stopLoad();
				Toast.makeText(OnlineNewMusicMenuMoreActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Appends every fetched row in order. For example, 8 fetched rows grow mMenuList from 0 to 8.
	 * The temporary list is then cleared and dropped, and the grid is told to redraw.
	 */
	private void updateArrayList() {
			
		int m = mTmpList.size();
		for (int i = 0; i < m; i++) {
			 mMenuList.add(mTmpList.get(i));
		}
		mTmpList.clear();
		mTmpList = null;
		mAdapter.notifyDataSetChanged();		
	}
	
	static class ViewHolder {
		static ImageView imgBg;
		static TextView mMusicName;
		static TextView mContent;
	}
	
	/**
	 * Requests page mPage with these keys. On any exception it logs and sends LOAD_FAIL instead of
	 * UPDATE_DATA.
	 */
	protected Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				String [] keys = { "id", "music", "listener", "code", "icon_url"};
				mTmpList = new ArrayList<HashMap<String, Object>>();
				// The empty list made just above is replaced by whatever the server call returns.
				mTmpList = serverAccess.getListMusicMenuMore(keys, mPage);
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
			
		}

	};
	
}
