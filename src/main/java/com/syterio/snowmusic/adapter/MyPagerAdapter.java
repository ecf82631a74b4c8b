/*
 * Serves a fixed list of prebuilt views to a ViewPager. instantiateItem adds the view at a
 * position and returns that view as the page key, and isViewFromObject matches by identity. Titles
 * are read by the same index, so the titles list needs an entry for every view.
 */
package com.syterio.snowmusic.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 播放界面的分页适配器: each page is one of the given views, titled by the matching title.
 */
public class MyPagerAdapter extends PagerAdapter {

	private List<View> mViews;
	private List<String> mTitles;

	public MyPagerAdapter(List<View> views, List<String> titles) {
		mViews = views;
		mTitles = titles;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mViews.get(position));
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key made by instantiateItem is the view itself, so it can be removed directly.
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position);
	}
}
