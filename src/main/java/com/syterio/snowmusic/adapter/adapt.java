/*
 * Fills each row of a ListView from one HashMap in a shared list. Text values go to TextViews and
 * Drawable values go to ImageView backgrounds, matched to view ids by array position. Both
 * constructors go through setDatas. setAdapter can later swap the data, the key and id arrays and
 * the row layout. Once setAdapter has run, mChange stays true, so from then on every getView call
 * inflates a fresh row instead of reusing the recycled one.
 */
package com.syterio.snowmusic.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syterio.snowmusic.player.R;

import java.util.ArrayList;
import java.util.HashMap;

public class adapt extends BaseAdapter{

	private ArrayList<HashMap<String, Object>> arrayList;
	
	private LayoutInflater mLayoutInflater;
	/**
	 * mKeys[i] is shown in the TextView with id mIds[i], so mIds must have at least as many
	 * entries as mKeys.
	 */
	private String[] mKeys;//数据名称
	private int[] mIds;//显示控件ID
	/**
	 * mdbKeys[i] pairs with mdbIds[i] the same way, but its values are Drawables shown as
	 * ImageView backgrounds.
	 */
	private String[] mdbKeys;//数据名称
	private int[] mdbIds;//显示控件ID
	private int mListlayout;//列表布局
	private Drawable mBackground;
	private Drawable mDefDrawable;
	/**
	 * Set by setAdapter so that rows recycled from an older layout are not reused with new view
	 * ids.
	 */
	private boolean mChange = false;
	
	 public adapt(Context context,ArrayList<HashMap<String, Object>> arrayList,
			 String[] keys, int[] ids,String[] dbkeys,int[] dbids,int listlayout) {
		 
		 setDatas(context, arrayList, keys, ids,dbkeys, dbids, listlayout, null);
	 }
	 
	 public adapt(Context context,ArrayList<HashMap<String, Object>> arrayList,
			 String[] keys, int[] ids,String[] dbkeys,int[] dbids,int listlayout,Drawable bg) {
		 
		 setDatas(context, arrayList, keys, ids,dbkeys, dbids, listlayout, bg);
	 }
	 
	 private void setDatas(Context context,ArrayList<HashMap<String, Object>> arrayList,
			 String[] keys, int[] ids,String[] dbkeys,int[] dbids,int listlayout,Drawable bg){
		 
	    mLayoutInflater=LayoutInflater.from(context);
	    this.arrayList=arrayList;
	    mKeys=keys;
	    mIds=ids;
	    mdbKeys=dbkeys;
	    mdbIds=dbids;
	    mListlayout=listlayout;
	    mBackground=bg;
	    
	    // Fallback image for any drawable key whose map value is null, including keys missing from
	    // the map.
	    mDefDrawable=context.getResources().getDrawable(R.drawable.icon_album_default);
	 }

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int pos) {
		return arrayList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// 数据源更换后重新加载布局
		if (rowView == null||mChange) {
			rowView = mLayoutInflater.inflate(mListlayout, null);
		} 

        HashMap<String,Object> map=getItem(position);
        int num;
        
        for (num = 0; num <mKeys.length; num++) {
        	TextView dy = (TextView) rowView.findViewById(mIds[num]);
			// Each text key must be present with a non-null value, because toString is called on
			// it; numbers are shown through their toString form.
			dy.setText(map.get(mKeys[num]).toString());
		}
        
        for (num = 0; num < mdbKeys.length; num++) {
        	// The value must be a Drawable or null, or the cast throws.
        	Drawable db=(Drawable) map.get(mdbKeys[num]);
        	ImageView dbv=(ImageView) rowView.findViewById(mdbIds[num]);
        	
        	if (db == null) {
        		dbv.setBackgroundDrawable(mDefDrawable);
			} else {
				dbv.setBackgroundDrawable(db);
			}
		}
        
        // The background is applied only when one was passed in; otherwise a reused row keeps its
        // current background.
        if (mBackground != null) {
        	rowView.setBackgroundDrawable(mBackground);
		}
        return rowView;
	}
	
	public void setAdapter(ArrayList<HashMap<String, Object>> arrayList,
			 String[] keys, int[] ids,String[] dbkeys,int[] dbids,int listlayout){
		    this.arrayList=arrayList;
		    mKeys=keys;
		    mIds=ids;
		    mdbKeys=dbkeys;
		    mdbIds=dbids;
		    mListlayout=listlayout;
		    // Forces getView to inflate new rows, since recycled rows may still carry the previous
		    // layout.
		    mChange = true;
	}

}
