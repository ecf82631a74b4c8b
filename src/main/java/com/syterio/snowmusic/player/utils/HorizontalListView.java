/*
 * Lays adapter rows out side by side in one horizontal strip. When the data has changed, onMeasure
 * rebuilds every child from the adapter, measures each at its natural width and works out the
 * largest scroll offset. onLayout then places each child shifted left by the current offset. A
 * GestureDetector fed from dispatchTouchEvent turns horizontal drags into offset changes that
 * request a new layout, and maps a single tap to the child under it. The observer and setAdapter
 * only set mDataChanged and request layout, leaving the rebuild to the next measure pass.
 */
package com.syterio.snowmusic.player.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表: every adapter row is laid out left to right and the strip scrolls with a drag. A tap
 * on a row is reported to the OnItemClickListener with the row's position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private boolean mDataChanged = false;
	/**
	 * Pixels the strip is scrolled to the left, kept between 0 and mMaxOffset.
	 */
	private int mOffset = 0;
	/**
	 * Total child width minus the view width, or 0 when everything fits; five 120-pixel rows in a
	 * 400-pixel view give 200.
	 */
	private int mMaxOffset = 0;
	private final GestureDetector mGesture;
	private final Rect mHitRect = new Rect();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is what makes the detector deliver the later scroll and
				// tap events.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					// A mostly horizontal drag stops the parent from taking over the rest of the
					// gesture.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the old x minus the new x, so dragging left increases the offset.
				// The result is clamped to 0..mMaxOffset: offset 190 plus 30 with a maximum of 200
				// stays at 200.
				mOffset = Math.max(0, Math.min(mMaxOffset, mOffset + (int) distanceX));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(mHitRect);
					if (mHitRect.contains((int) e.getX(), (int) e.getY())) {
						// The child index doubles as the adapter position, because onMeasure adds
						// one child per row in adapter order.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Unregisters from the previous adapter so its changes no longer trigger rebuilds
			// here.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		mOffset = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event after the children have, so drags are tracked even when a
		// child consumed the touch.
		return mGesture.onTouchEvent(ev) || handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged && mAdapter != null) {
			// Rows are discarded and re-created with a null convertView, so no view is recycled.
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
				addViewInLayout(child, -1, params, true);
			}
			mDataChanged = false;
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Children may be as tall as the height offered but no taller, unless the parent leaves
		// the height unspecified.
		int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// An UNSPECIFIED width lets each row take its natural width.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		// The width is whatever the parent offers, and the height is the tallest row, limited by
		// the spec.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
		mMaxOffset = Math.max(0, width - getMeasuredWidth());
		// Pulls the offset back when the content has shrunk, for example after rows were removed.
		mOffset = Math.min(mOffset, mMaxOffset);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Rows 120 wide with offset 50 start at -50, 70 and 190.
			child.layout(x - mOffset, 0, x - mOffset + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}
}
