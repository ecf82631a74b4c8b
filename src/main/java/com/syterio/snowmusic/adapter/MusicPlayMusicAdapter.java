/*
 * Binds a list of song maps to rows of a given layout, filling each row's text views, cover image
 * and "more" panel. The row whose position equals MusicPlayer.position shows its image over a
 * tinted background, and every other row hides both. Tapping a row's more icon opens its panel and
 * records it in mLastMore, so only one panel is open at a time. The download and delete buttons
 * then pass the row position to the MusicPlayMoreInterface, which must be set through
 * addInterfaceOnMore before either button is tapped.
 */
package com.syterio.snowmusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelio.lazyloaderdemo.cache.MusicPlayerImageLoader;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.player.MusicPlayerActivity;
import com.syterio.snowmusic.player.R;
import com.syterio.snowmusic.player.interfaces.MusicPlayMoreInterface;
import com.syterio.snowmusic.player.utils.MusicPlayer;

import java.util.HashMap;
import java.util.List;

/**
 * @category 本地播放，专辑歌曲适配器   */ 
public class MusicPlayMusicAdapter extends BaseAdapter{

	private static final String TAG = "LoaderAdapter";
	private Context mContext;
	private List<HashMap<String,String>> array;//列表显示的信息集合
	private String[] keys;//获取的信息名
	private int[] key;//列表组件的id
	private int lay;     //列表的布局id
	private boolean mBusy = false;
	private int background;//图片的背景id
	private String[] dbkeys;//图片key值
	private int[] dbids;//图片id
	private MusicPlayerImageLoader mImageLoader;
	
	private boolean bConllectHave = false;
	private boolean bDownloadHave = false;
	private DatabaseUtil mDB;
	private MusicPlayMoreInterface moreInterface;
	/**
	 * key and keys are parallel: the value stored under keys[i] is written into text view key[i],
	 * and the loop runs over keys.length, so key needs at least as many entries.
	 */
	public MusicPlayMusicAdapter(Context context,List<HashMap<String,String>> array,int[] key,String[] keys,String[] dbkeys,int[] dbids, int background, int lay ){
		this.mContext = context;
		this.lay = lay;
		this.array = array;
		this.key = key;
		this.keys = keys;
		this.background = background;
		this.dbkeys = dbkeys;
		this.dbids = dbids;
		mImageLoader = new MusicPlayerImageLoader(context );
		mLastMore = null;
		
		mDB = new DatabaseUtil(context);
	}
	public void setFlagBusy(boolean flag){
		this.mBusy = flag;
	}
	public void addInterfaceOnMore(MusicPlayMoreInterface more){
		moreInterface = more;		
	}
	public MusicPlayerImageLoader getImageLoader(){
		return this.mImageLoader;
	}
	
	public int getCount() {
		return array.size();
	}

	public HashMap<String,String> getItem(int position) {
		return array.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater=LayoutInflater.from(mContext);//获取LayoutInflater对象 
		// convertView is ignored and a fresh row is inflated on every call, so each row starts
		// from the layout's defaults and gets its tags and listeners set again.
		View view=inflater.inflate(lay,null);
		HashMap<String, String> map = getItem(position);
		for(int i=0;i<keys.length;i++){
			TextView text=(TextView)view.findViewById(key[i]);
			text.setText(map.get(keys[i]).toString());
		}
	        ImageView image=(ImageView)view.findViewById(R.id.face);
		// Online, the cover comes from "icon_url" with the adapter's background as placeholder,
		// and any exception from the loader is dropped. Offline, "imgUrl" is loaded only when it
		// is non-empty, with bg_play_scro as placeholder; otherwise the image keeps the layout's
		// own picture.
		if( MusicPlayerActivity.isOnline ){
			try {
				mImageLoader.DisplayImage(map.get("icon_url").toString(), image, false, background);
			} catch (Exception e) {
				
			}
		} else {
			if (!map.get("imgUrl").toString().equals("") ) {
				mImageLoader.DisplayImage(map.get("imgUrl").toString(), image, false,R.drawable.bg_play_scro);          
			}
		}
					
		/**在正在播放的列表中标记哪些正在播放*/
		RelativeLayout music_play_list_lay = (RelativeLayout)view.findViewById(R.id.music_play_list_lay);
		// Setting a colour first gives the row a background drawable, so the
		// getBackground().setAlpha calls below have one to change. Alpha 100 of 255 tints the
		// playing row, and 0 hides the white entirely.
		music_play_list_lay.setBackgroundColor(Color.WHITE);
		// Example: with MusicPlayer.position at 3, only row 3 keeps its image visible; rows 0 to 2
		// and 4 onward set it to GONE.
		if( position == MusicPlayer.position ){//如果当前的歌曲是播放的歌曲
			image.setVisibility(ImageView.VISIBLE);//图片显示
			music_play_list_lay.getBackground().setAlpha(100);
		}
		else{                                  //否则，图片不显示
			image.setVisibility(ImageView.GONE);
			music_play_list_lay.getBackground().setAlpha(0);
		}		
		
		/*--------****更多item中的元素 ****---*/
	         ImageView imgMore = (ImageView)view.findViewById(R.id.moreImg);
	         if( imgMore != null ){
	        	 View moreView = view.findViewById(R.id.music_more_lay);
	        	 // The panel carries its row position and the more icon carries the panel, so
	        	 // moreOnClickListener can reach both from the clicked icon alone.
	        	 moreView.setTag(Integer.valueOf(position));
	        	 imgMore.setTag(moreView);
	        	 imgMore.setOnClickListener(moreOnClickListener);
	        	 
	        	 moreView.setVisibility(View.GONE);
	        	 
	        	 // Building any row closes and forgets a panel opened earlier, so redrawing the
	        	 // list does not leave an old panel showing.
	        	 if( mLastMore != null ){
	        		 mLastMore.setVisibility(View.GONE);
	        		 mLastMore = null;
	        	 }		        	 
	        		        Button btnDownload = (Button)moreView.findViewById(R.id.music_btn_download);
	        		        Button btnDelete = (Button)moreView.findViewById(R.id.music_btn_delete);
		 
	        		   btnDownload.setTag(Integer.valueOf(position));
	        		   btnDelete.setTag(Integer.valueOf(position));
	 	
	        		   btnDownload.setOnClickListener(downloadOnClickListener);//下载onClick
	        		   btnDelete.setOnClickListener(deleteOnClickListener);//删除onClick	 
	         }
		
		return view;		
	}
	
	static class ViewHolder {
		static TextView mTextView;
		static ImageView mImageView;
	}
	
	private View mLastMore;
	
	/**
	 * Opens the tapped row's panel. It sets the download button's picture from the database,
	 * closes the panel held in mLastMore, fades the new one in and records it.
	 */
	private OnClickListener moreOnClickListener = new OnClickListener(){
		public void onClick(View v){
			View moreView = (View)v.getTag();
			int position = Integer.parseInt(moreView.getTag().toString());
			/*图标改变*/
			 Button btnDownload = (Button)moreView.findViewById(R.id.music_btn_download);
		    	HashMap<String,String> map =array.get(position);
		    	// A row without "index" has no id to look up and is drawn as already downloaded.
		    	// Otherwise "index" is parsed as the id for haveDownload; for example, "42" checks
		    	// id 42.
		    	if(map.get("index")==null){
		    		btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_download_have));
		    	} else {
		    		int uid=Integer.parseInt(map.get("index").toString());
            	/*判断下载的图片*/
		    		bDownloadHave = mDB.haveDownload(uid);
				
		    		if(bDownloadHave){	    		   
		    		   btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_download_have));
		    		}else{
		    		 btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.onlinedownload));
		    		}
		    	}
			if( mLastMore != null ){
				mLastMore.setVisibility(View.GONE);
			}
	//-----------------****   渐显动画  ****
          AnimaAccess anim = new AnimaAccess(mContext);
          Animation  albumAnimation = anim.alphaAnimation(0.0f, 1.0f, 1, 0, 0, 0, 200, false);
          moreView.startAnimation(albumAnimation);
                
		  moreView.setVisibility(View.VISIBLE);
		  mLastMore = moreView;
		}
	};
	
	private OnClickListener downloadOnClickListener = new OnClickListener(){
		public void onClick(View v){ 	
						// mLastMore is the panel holding this button, recorded by the more click
						// that made the button visible. It is hidden here but not cleared.
						int position = Integer.parseInt(v.getTag().toString());
						moreInterface.OnClickDownload(position);
						mLastMore.setVisibility(View.GONE);
			}
	         
        };
	
        
        private OnClickListener deleteOnClickListener = new OnClickListener(){
		public void onClick(View v){
					int position = Integer.parseInt(v.getTag().toString());
					// The delete button passes its row position to OnClickConllect, and the panel
					// closes afterwards.
					moreInterface.OnClickConllect(position);					
					mLastMore.setVisibility(View.GONE);
				
			}
        };
	
    	
}
