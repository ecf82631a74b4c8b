/*
 * Binds each string map to a row layout, writing the value under mKeys[i] into the text view with
 * id mIds[i]. Rows are reused when the list passes a convertView until setAdapter swaps the data,
 * keys, ids and layout. From then on every row is inflated fresh, because mChange is never
 * cleared.
 */
package com.syterio.snowmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private ArrayList<HashMap<String, String>> arrayList;
	private int mListlayout;
	private int[] mIds;
	private String[] mKeys;
	private boolean mChange = false;
	public ListAdapter(Context context,
			ArrayList<HashMap<String, String>> data, String[] strings,int[] ids,int listlayout) {
		setDatas(context, data, strings, ids, listlayout);
	}
	
	private void setDatas(Context context, ArrayList<HashMap<String, String>> data,
			String[] strings, int[] ids, int listlayout){
		this.mLayoutInflater = LayoutInflater.from(context);
		this.arrayList = data;
		this.mKeys = strings;
		this.mIds = ids;
		this.mListlayout = listlayout;
	}
	
	public int getCount() {
		return arrayList.size();
	}

	public HashMap<String, String> getItem(int pos) {
		return arrayList.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int pos, View v, ViewGroup parent) {
		// mChange forces inflation because a recycled row may come from the previous layout and
		// lack the new ids.
		if (v == null || mChange) {
			v = mLayoutInflater.inflate(mListlayout, null);
		}
		HashMap<String, String> hashMap = getItem(pos);
		// mIds must be at least as long as mKeys, and every key must be present in the map, or
		// findViewById or toString fails.
		for (int i = 0; i < mKeys.length; i++) {
			TextView textView = (TextView) v.findViewById(mIds[i]);
			textView.setText(hashMap.get(mKeys[i]).toString());
		}
		return v;
	}
	
	/**
	 * The list redraws only when the caller notifies the adapter, which this method does not do.
	 */
	public void setAdapter(ArrayList<HashMap<String, String>> data, String[] strings, int[] ids, int listlayout){
	
		this.arrayList = data;
		this.mKeys = strings;
		this.mIds = ids;
		this.mListlayout = listlayout;
		mChange = true;
	}
}
