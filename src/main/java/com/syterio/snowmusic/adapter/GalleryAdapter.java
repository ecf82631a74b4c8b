/*
 * Feeds a Gallery one ImageView per map in the list. Each view is stretched to fill its item and
 * filled through a 150-pixel ImageLoader from the map's "icon_url" value, with R.drawable.trans
 * shown until the image arrives.
 */
package com.syterio.snowmusic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.player.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 广告图片适配器: one full-size image per advert, loaded from the advert's "icon_url".
 */
public class GalleryAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<HashMap<String, Object>> mList;
	private ImageLoader mImageLoader;

	public GalleryAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
		mContext = context;
		mList = list;
		// Its memory cache and thread pool are static, so this loader shares them with all the
		// others.
		mImageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is; only new views get the full-size layout params and
		// FIT_XY scaling.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// Each call records the new url for this view, so a recycled view drops any pending image
		// for its former position.
		mImageLoader.DisplayImage(mList.get(position).get("icon_url").toString(), imageView, false,
				R.drawable.trans);
		return imageView;
	}
}
