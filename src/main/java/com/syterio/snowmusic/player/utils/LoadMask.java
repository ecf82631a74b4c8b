/*
 * Shows a full-screen loading overlay and an error overlay on top of an Activity's content. The
 * context must be an Activity, because both views are attached with addContentView through a cast.
 * The loading view is inflated once and then only shown or hidden, and mbShow records whether it
 * is showing so that stopLoad can report it.
 */
package com.syterio.snowmusic.player.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.syterio.snowmusic.player.R;

public class LoadMask {
	private Context mContext;
	private View mLoadView;
	private View mErrorView;
	private boolean mbShow = false;

	public LoadMask(Context context) {
		mContext = context;
		mLoadView = null;
		mErrorView = null;
	}

	public void startLoad() {
		if (mLoadView == null) {
			LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			layout.topMargin = 0;
			layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// Inflated only on the first call. Later calls just make the same view visible, so the
			// overlay is never stacked twice.
			mLoadView = LayoutInflater.from(mContext).inflate(R.layout.loading_layout, null);
			((Activity) mContext).addContentView(mLoadView, layout);
		} else {
			mLoadView.setVisibility(View.VISIBLE);
		}
		mbShow = true;
	}
	
	/**
	 * Call this only after startLoad, because mLoadView is null until the first startLoad.
	 */
	public void setClickable(boolean clickable) {
		LinearLayout layout = (LinearLayout)mLoadView.findViewById(R.id.load_lay);
		layout.setClickable(clickable);
	}

	/**
	 * The title text is set only when the view is first inflated. A later call with a different
	 * title shows the earlier text.
	 */
	public void startLoad(String strTitle) {
		if (mLoadView == null) {
			LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			layout.topMargin = 0;
			layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			mLoadView = LayoutInflater.from(mContext).inflate(R.layout.loading_layout, null);
			TextView title = (TextView) mLoadView.findViewById(R.id.load_title);
			title.setText(strTitle);
			((Activity) mContext).addContentView(mLoadView, layout);
		} else {
			mLoadView.setVisibility(View.VISIBLE);
		}
		mbShow = true;
	}

	/**
	 * Returns true only when a visible mask was hidden. For example, calling it twice in a row
	 * returns true and then false.
	 */
	public boolean stopLoad() {
		boolean wasShown = true;
		if (mLoadView != null && mbShow == true) {
			mLoadView.setVisibility(View.GONE);
		} else {
			wasShown = false;
		}
		mbShow = false;
		return wasShown;
	}
	
	/**
	 * 显示网络异常信息
	 * @param strTitle
	 */
	public void showError(String strTitle) {
		LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.topMargin = 0;
		layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Every call inflates and adds a new error view, and no method of this class hides or
		// removes it.
		mErrorView = LayoutInflater.from(mContext).inflate(R.layout.notnet_layout, null);
		TextView title = (TextView) mErrorView.findViewById(R.id.notnet_title);
		title.setText(strTitle);
		title.setGravity(Gravity.CENTER);
		((Activity) mContext).addContentView(mErrorView, layout);
	}
}
