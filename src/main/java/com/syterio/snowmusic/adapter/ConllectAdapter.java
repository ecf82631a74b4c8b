/*
 * Turns a list of map records into rows showing name, singer and an icon loaded by ImageLoader,
 * each with a hidden options panel. Tapping a row's more image fades that panel in and hides the
 * one opened before it. It also sets the download button's look from whether DatabaseUtil reports
 * the record's index as downloaded. The download and collect buttons pass the row position to the
 * registered MoreInterface and then hide the open panel. mLastMore tracks the single open panel,
 * and addInterfaceOnMore must be called before those buttons are tapped.
 */
package com.syterio.snowmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.player.R;
import com.syterio.snowmusic.player.interfaces.MoreInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class ConllectAdapter extends BaseAdapter{
	private static final String TAG = "LoaderAdapter";
	
	/**
	 * Each map needs name, singer, icon_url and index entries; getView and the more listener call
	 * toString on them, so a missing key throws NullPointerException.
	 */
	private ArrayList<HashMap<String, Object>> array;
	private boolean mBusy = false;
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * The one options panel now shown, or null; getView and hideMore reset it so that at most one
	 * panel stays open.
	 */
	private View mLastMore;
	private DatabaseUtil mDB;
	private MoreInterface moreInterface;
	/**
	 * Passed unchanged to OnClickConllect; nothing in this class changes it from false.
	 */
	private boolean bConllectHave = false;
	private boolean bDownloadHave = false;
	public ConllectAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		array = data;
		mContext = context;
		mImageLoader = new ImageLoader(context);
		mLastMore = null;
		mDB = new DatabaseUtil(context);
	};

	public void setFlagBusy(boolean busy){
		mBusy = busy;
	}
	
	public void addInterfaceOnMore(MoreInterface moreInterface){
		this.moreInterface = moreInterface;
	}
	
	public ImageLoader getImageLoader(){
		return mImageLoader;
	}
	
	public int getCount() {
		return array.size();
	}

	public HashMap<String, Object> getItem(int position) {
		return array.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {		
		// A new row is inflated on every call and convertView is ignored, so no panel state
		// carries over from a recycled row.
		View view = LayoutInflater.from(mContext).inflate(R.layout.my_collect_single_list, null);
		HashMap<String, Object> item = getItem(position);		
		TextView musicName = (TextView) view.findViewById(R.id.musicName);
		TextView singerName = (TextView)view.findViewById(R.id.playerName);
		ImageView playerImg = (ImageView) view.findViewById(R.id.playerImg);
		musicName.setText(item.get("name").toString());
		singerName.setText(item.get("singer").toString());
		mImageLoader.DisplayImage(item.get("icon_url").toString(), playerImg, false,R.drawable.icon_music_default);
		

	    ImageView imgMore = (ImageView)view.findViewById(R.id.moreImg);  			
	    if(imgMore != null){
	    	final View moreView = view.findViewById(R.id.music_more_lay);
	    	// The panel is tagged with its position and the more image with the panel, so the
	    	// click listener can reach both from the tapped view.
	    	moreView.setTag(position);
	    	imgMore.setTag(moreView);
	    	imgMore.setOnClickListener(this.moreOnClickListener);
	    	
	    	moreView.setVisibility(View.GONE);
	    	
	    	// Drawing any row closes and forgets the panel opened earlier, for example after
	    	// scrolling.
	    	if(mLastMore != null){
	    		mLastMore.setVisibility(View.GONE);
	    		mLastMore = null;
	    	}
	    	
	    	Button btnDownLoad =(Button)moreView.findViewById(R.id.onConllect_btn_download);
	    	Button btnDelCollect =(Button)moreView.findViewById(R.id.onConllect_btn_conllect);
	    	
	    	btnDownLoad.setTag(position);
	    	btnDelCollect.setTag(position);
	    	btnDownLoad.setOnClickListener(this.downloadOnClickListener);
	    	btnDelCollect.setOnClickListener(this.conllectOnClickListener);
	    }
	    return view;
	}
	
	public void hideMore(){
		if(null != mLastMore){
			mLastMore.setVisibility(View.GONE);
			mLastMore = null;
		}
	}
	
	/**
	 * 更多的内容
	 */
	private OnClickListener moreOnClickListener = new OnClickListener() {		
		public void onClick(View v) {
			View view =(View) v.getTag();
			// The panel's tag gives the row position, for example 3, which selects array entry 3;
			// that entry's index value, not the position, is what the download check uses.
			int index = Integer.parseInt(view.getTag().toString());
			Button btnDownLoad =(Button)view.findViewById(R.id.onConllect_btn_download);
			Button btnDelCollect =(Button)view.findViewById(R.id.onConllect_btn_conllect);
	    	
			int musicIndex = Integer.parseInt(array.get(index).get("index").toString());
			// The collect button always gets the collected look, since every row in this list is
			// already collected.
			btnDelCollect.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_collect_have));
			bDownloadHave = mDB.haveDownload(musicIndex);
			if(bDownloadHave){
				btnDownLoad.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_download_have));
			}else{
				btnDownLoad.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.onlinedownload));
			}
			// Only the last opened panel is hidden, which keeps a single panel visible.
			if(mLastMore != null)		
				mLastMore.setVisibility(View.GONE);
			AnimaAccess anim =  new AnimaAccess(mContext);			
			view.startAnimation(anim.alphaAnimation(0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 200, false));
			view.setVisibility(View.VISIBLE);		
			mLastMore = view;
		}
	};
	
	private OnClickListener downloadOnClickListener = new OnClickListener() {		
		public void onClick(View v) {
			int index =Integer.parseInt(v.getTag().toString());
			moreInterface.OnClickDownload(index);
			// mLastMore was set when moreOnClickListener opened the panel that holds this button.
			mLastMore.setVisibility(View.GONE);
		}
	};

	private OnClickListener conllectOnClickListener = new OnClickListener() {		
		public void onClick(View v) {			
			int index =Integer.parseInt(v.getTag().toString());
			moreInterface.OnClickConllect(index,bConllectHave);
			mLastMore.setVisibility(View.GONE);
		}
	};
	static class ViewHolder{
		static TextView mTextView;
		static ImageView mImageView;
	}
}
