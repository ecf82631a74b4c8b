/*
 * Binds map rows to a layout chosen by the caller, filling text views from keys and ids and image
 * views from dbkeys and dbids through one ImageLoader. Recycled rows are reused as given, so every
 * text and image is rewritten on each call.
 */
package com.syterio.snowmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Text from keys[i] goes to view ids[i], and the image URL under dbkeys[i] goes to image view
 * dbids[i], with background as the placeholder.
 */
public class LoaderAdapter extends BaseAdapter{
	private static final String TAG = "LoaderAdapter";
	
	private ArrayList<HashMap<String, Object>> array;
	private boolean mBusy = false;
	private Context mContext;
	private ImageLoader mImageLoader;
	private String[] keys;
	private int[] ids;
	private int background,lay;
	private String[] dbkeys;
	private int[] dbids ;
	
	/**
	 * ids holds view ids and keys holds map keys, the opposite order of dbkeys and dbids.
	 */
	public LoaderAdapter(Context context, ArrayList<HashMap<String, Object>> data,int[] ids,String[] keys,String[] dbkeys,int[] dbids,int background,int lay) {
		mContext = context;
		this.lay = lay;
		array = data;
		this.ids = ids;
		this.keys = keys;
		this.background = background;
		this.dbkeys = dbkeys;
		this.dbids = dbids;
		mImageLoader = new ImageLoader(context);
	};

	public void setFlagBusy(boolean busy){
		mBusy = busy;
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
		
		// A recycled row is kept only because the same layout, lay, is used for every row.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(lay, null);
		}

		HashMap<String, Object> item = getItem(position);
		
		// ids must cover keys and dbids must cover dbkeys; a missing map key makes toString throw
		// NullPointerException.
		for(int i = 0;i<keys.length;i++){
			TextView text = (TextView) convertView.findViewById(ids[i]);
			text.setText(item.get(keys[i]).toString());
		}
		for(int i=0;i<dbkeys.length;i++){
			ImageView iv = (ImageView) convertView.findViewById(dbids[i]);
			// Resetting to the placeholder first clears any image left from the row this view
			// showed before.
			iv.setImageResource(background);
			mImageLoader.DisplayImage(item.get(dbkeys[i]).toString(), iv, false,background);
		}
	    return convertView;
	}
	
	static class ViewHolder{
		static TextView mTextView;
		static ImageView mImageView;
	}
}
