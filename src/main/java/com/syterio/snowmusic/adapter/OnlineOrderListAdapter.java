/*
 * Binds online song maps to rows by copying named text fields and loading named image URLs into
 * parallel view ids, and marks some rows with a collected sign. Each row's more panel offers
 * download, collect and share buttons. Opening a panel first closes the previous one, then colours
 * the collect and download buttons from database lookups on the row's "index" id and fades the
 * panel in. Each button passes its row position to the OrderMoreInterface set through
 * addInterfaceOnMore, then hides the panel held in mLastMore; hideMore also clears it.
 */
package com.syterio.snowmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.player.R;
import com.syterio.snowmusic.player.interfaces.OrderMoreInterface;

import java.util.ArrayList;
import java.util.HashMap;

/** @category 数据适配器 */ 
public class OnlineOrderListAdapter extends BaseAdapter {

	private static final String TAG = "LoaderAdapter";

	private Context mContext;
	private ArrayList<HashMap<String,Object>> array;//列表显示的信息集合
	private String[] keys;//获取的信息名
	private int[] ids;//列表组件的id
	private int lay;     //列表的布局id
	private boolean mBusy = false;
	private int background;//图片的背景id
	private String[] dbkeys;//图片key值
	private int[] dbids;//图片id
	private ImageLoader mImageLoader;
	private boolean bConllectHave = false;
	private boolean bDownloadHave = false;
	private DatabaseUtil mDB;

	
	
	/**
	 * ids/keys and dbids/dbkeys are parallel arrays. The map entry named by keys[i] goes to text
	 * view ids[i], and the URL named by dbkeys[i] is loaded into image view dbids[i].
	 */
	public OnlineOrderListAdapter(Context context,ArrayList<HashMap<String,Object>> array,int[] ids,String[] keys,String[] dbkeys,int[] dbids, int background, int lay ){
		this.mContext = context;
		this.lay = lay;
		this.array = array;
		this.ids = ids;
		this.keys = keys;
		this.background = background;
		this.dbkeys = dbkeys;
		this.dbids = dbids;
		mImageLoader = new ImageLoader(context );
		mLastMore = null;
		
		mDB = new DatabaseUtil(context);
	}

	public void setFlagBusy(boolean flag){
		this.mBusy = flag;
	}
	
	private OrderMoreInterface moreInterface;
	public void addInterfaceOnMore(OrderMoreInterface more){
		moreInterface = more;		
	}		

	public ImageLoader getImageLoader(){
		return this.mImageLoader;
	}
	
	public int getCount() {
		return array.size();
	}

	
	public HashMap<String,Object> getItem(int position) {
		return array.get(position);
	}
		
	public long getItemId(int position) {
		return position;
	}

   
	public View getView(int position, View convertView, ViewGroup parent) {
            //使用自定义的布局文件作为Layout
	        LayoutInflater inflater=LayoutInflater.from(mContext);	       
	        // A fresh row is inflated on every call instead of reusing convertView, so each row's
	        // placeholders, tags and listeners are set from scratch.
	        View view=inflater.inflate(lay,null);
	        //使用HashMap填充ListView
	        HashMap<String, Object> map = getItem(position);
	        for(int i=0;i<keys.length;i++){
	        	TextView text=(TextView)view.findViewById(ids[i]);
	        	text.setText(map.get(keys[i]).toString());
	        }            
	        for (int i = 0; i < dbkeys.length; i++) {
	          ImageView iv = (ImageView) view.findViewById(dbids[i]);
	          // The placeholder goes in before DisplayImage, so the row shows the background
	          // picture until the URL under dbkeys[i] is loaded.
	          iv.setImageResource(background);
	          mImageLoader.DisplayImage(map.get(dbkeys[i]).toString(), iv, false,background);
	        }
		/*---**在线歌曲收藏的标记列**----*/
		TextView text = (TextView)view.findViewById(R.id.type); 
		if( text != null){		
					// Only a String value equal to "3366" under "lan" shows 藏; any other value,
					// including an Integer 3366, clears the text. This runs for every row whose
					// layout has a type view.
					if( map.get("lan").equals("3366") ){
						text.setText("藏");
					} else {
						text.setText("");
					}
		}
		
		/*--------****更多item中的元素 ****---*/
	         ImageView imgMore = (ImageView)view.findViewById(R.id.moreImg);
	         if( imgMore != null ){
	        	 View moreView = view.findViewById(R.id.music_more_lay);
	        	 // The position goes on the panel and the panel goes on the icon, so
	        	 // moreOnClickListener finds both from the tapped icon.
	        	 moreView.setTag(Integer.valueOf(position));
	        	 imgMore.setTag(moreView);
	        	 imgMore.setOnClickListener(moreOnClickListener);
	        	 
	        	 moreView.setVisibility(View.GONE);
	        	 
	        	 // Building a row closes and forgets any open panel, so a rebind starts with all
	        	 // panels hidden.
	        	 if( mLastMore != null ){
	        		 mLastMore.setVisibility(View.GONE);
	        		 mLastMore = null;
	        	 }        	
	        		 Button btnDownload = (Button)moreView.findViewById(R.id.onHotList_btn_download);
	        		 Button btnConllect = (Button)moreView.findViewById(R.id.onHotList_btn_conllect);
	        		 Button btnShare = (Button)moreView.findViewById(R.id.onHotList_btn_share);
	        		          
			    	// All three buttons carry the same row position, which their listeners parse
			    	// back with Integer.parseInt.
			    	btnDownload.setTag(Integer.valueOf(position));
			        btnConllect.setTag(Integer.valueOf(position));
			        btnShare.setTag(Integer.valueOf(position));
	 	
	        		   btnDownload.setOnClickListener(downloadOnClickListener);//下载onClick
	        		   btnConllect.setOnClickListener(conllectOnClickListener);//收藏onClick
	        		   btnShare.setOnClickListener(shareOnClickListener);//分享onClick	 
	         }
		return view;		
	}
	
		static class ViewHolder {
		
			static TextView mTextView;
			
			static ImageView mImageView;
			
		}
		
		private View mLastMore;
		
		private OnClickListener moreOnClickListener = new OnClickListener(){
			public void onClick(View v){
				View moreView = (View)v.getTag();		        
		       // The old panel is hidden first, so only the newly tapped row's panel ends up
		       // visible.
		       if(mLastMore != null ){
		    	   mLastMore.setVisibility(View.GONE);     		     		    	
		        } 
				
				int position = Integer.parseInt(moreView.getTag().toString());
				 Button btnDownload = (Button)moreView.findViewById(R.id.onHotList_btn_download);
				 Button btnConllect = (Button)moreView.findViewById(R.id.onHotList_btn_conllect);
				 
			    	
			    	HashMap<String, Object> map =array.get(position);
			    	// "index" must parse as an int. For example, "8" makes haveConllect(8) and
			    	// haveDownload(8) choose the two buttons' pictures.
			    	int uid=Integer.parseInt(map.get("index").toString());
			    	
			    	/*判断收藏标记*/
			    	bConllectHave = mDB.haveConllect(uid);		    	
			    	// Collected songs get btn_collect_have and the rest get onlinelike. The flag
			    	// is also stored in bConllectHave.
			    	if(bConllectHave){
			    		   btnConllect.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_collect_have));
			    	 }else{
			    		 btnConllect.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.onlinelike));
			    	 }  
			    	
			    	/*判断下载标记*/
			    	bDownloadHave = mDB.haveDownload(uid);
					
			    	if(bDownloadHave){	    		   
			    		   btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_download_have));
			    	 }else{
			    		 btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.onlinedownload));
			    	 }
                 
		//-----------------****   渐显动画  ****
                AnimaAccess anim = new AnimaAccess(mContext);
                Animation  albumAnimation = anim.alphaAnimation(0.0f, 1.0f, 1, 0, 0, 0, 200, false);
                moreView.startAnimation(albumAnimation);
				
				 moreView.setVisibility(View.VISIBLE);				 
				 // Recorded so that a later more click, a button click, getView or hideMore can
				 // close this panel.
				 mLastMore = moreView;
				
			}
		};
		
		private OnClickListener downloadOnClickListener = new OnClickListener(){
			public void onClick(View v){ 		       						
							// The position is passed on every time; bDownloadHave only sets the
							// button's picture and does not block the click.
							int position = Integer.parseInt(v.getTag().toString());
							moreInterface.OnClickDownload(position);
							mLastMore.setVisibility(View.GONE);														    
							       
			}
		         
	        };
		
	        
	    private OnClickListener conllectOnClickListener = new OnClickListener(){
			public void onClick(View v){			        
						int position = Integer.parseInt(v.getTag().toString());
						// The collected state is always passed as false, whatever picture the
						// collect button shows.
						moreInterface.OnClickConllect(position,false);					
						mLastMore.setVisibility(View.GONE);
				}
	        };
   
	    private OnClickListener shareOnClickListener = new OnClickListener(){
			public void onClick(View v){
					// Share passes the row position to OnClickShare, then closes the panel without
					// clearing mLastMore.
					int position = Integer.parseInt(v.getTag().toString());
					moreInterface.OnClickShare(position);					
					mLastMore.setVisibility(View.GONE);
				}
	         
	        };
		
	/**
	 * Hides and forgets the open panel, and does nothing when none is recorded.
	 */
	public void hideMore(){
		if( mLastMore != null ){
			mLastMore.setVisibility(View.GONE);
			mLastMore = null;
		}
	}
		
}
