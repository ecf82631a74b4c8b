/*
 * Turns a list of map records into rows with name, singer and an optional icon, each with a hidden
 * options panel holding add and delete buttons. Tapping the more image fades that panel in and
 * closes the one opened before it, which is tracked in mLastMore. The add button calls
 * MoreInterface.OnClickDownload and the delete button calls OnClickConllect with the row position;
 * both then close the panel. addInterfaceOnMore must therefore be called first.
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

public class DownloadOverAdapter extends BaseAdapter{
	private static final String TAG = "LoaderAdapter";
	
	private ArrayList<HashMap<String, Object>> array;
	private boolean mBusy = false;
	private Context mContext;
	private ImageLoader mImageLoader;
	private View mLastMore;
	private DatabaseUtil mDB;
	private MoreInterface moreInterface;
	private boolean bConllectHave = false;
	
	public DownloadOverAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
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
		
		// A new row is inflated on every call and convertView is ignored, so each row starts with
		// its panel in the layout's own state.
		View view = LayoutInflater.from(mContext).inflate(R.layout.download_over_list, null);
		HashMap<String, Object> item = getItem(position);	
		TextView musicName = (TextView) view.findViewById(R.id.musicName);
		TextView singerName = (TextView)view.findViewById(R.id.playerName);
		ImageView playerImg = (ImageView) view.findViewById(R.id.playerImg);
		// Any failure while filling text or loading the icon is swallowed; with a missing singer
		// key, for example, the name is set and the singer text and image keep their layout
		// defaults.
		try {
			musicName.setText(item.get("name").toString());
			singerName.setText(item.get("singer").toString());
			// This local loader shadows the field, so the loader returned by getImageLoader is not
			// the one used for these rows.
			ImageLoader mImageLoader = new ImageLoader(mContext);
			// An empty icon_url skips loading and leaves the layout's own image.
			if(!item.get("icon_url").toString().equals("")){
				mImageLoader.DisplayImage(item.get("icon_url").toString(), playerImg, false,R.drawable.icon_music_default);	
			}
			
		} catch (Exception e) {
		
		}

	    ImageView imgMore = (ImageView)view.findViewById(R.id.moreImg);  			
	    if(imgMore != null){
	    	final View moreView = view.findViewById(R.id.music_more_lay);
	    	// The panel carries its position and the more image carries the panel, so the
	    	// listeners can find both from the tapped view.
	    	moreView.setTag(position);
	    	imgMore.setTag(moreView);
	    	imgMore.setOnClickListener(this.moreOnClickListener);
	    	
	    	moreView.setVisibility(View.GONE);
	    	
	    	// Drawing a row closes and forgets the panel opened earlier.
	    	if(mLastMore != null){
	    		mLastMore.setVisibility(View.GONE);
	    		mLastMore = null;
	    	}
	    	
	    	Button btnAdd =(Button)moreView.findViewById(R.id.onDownload_btn_add);
	    	Button btnDelete =(Button)moreView.findViewById(R.id.onDownload_btn_del);
	    	
	    	btnAdd.setTag(position);
	    	btnDelete.setTag(position);
	    	btnAdd.setOnClickListener(this.addOnClickListener);
	    	btnDelete.setOnClickListener(this.delOnClickListener);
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
			// Unlike the collect list, no button look is refreshed here; the panel is only shown.
			View view =(View) v.getTag();
			if(mLastMore != null)		
				mLastMore.setVisibility(View.GONE);
			
			AnimaAccess anim =  new AnimaAccess(mContext);			
			view.startAnimation(anim.alphaAnimation(0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 200, false));
			view.setVisibility(View.VISIBLE);		
			mLastMore = view;
		}
	};
	
	private OnClickListener addOnClickListener = new OnClickListener() {		
		public void onClick(View v) {
			int index =Integer.parseInt(v.getTag().toString());
			moreInterface.OnClickDownload(index);
			mLastMore.setVisibility(View.GONE);
		}
	};

	private OnClickListener delOnClickListener = new OnClickListener() {		
		public void onClick(View v) {			
			int index =Integer.parseInt(v.getTag().toString());
			// bConllectHave is never assigned in this class, so false is always passed along with
			// the position.
			moreInterface.OnClickConllect(index,bConllectHave);
			mLastMore.setVisibility(View.GONE);
		}
	};
	static class ViewHolder{
		static TextView mTextView;
		static ImageView mImageView;
	}
}
