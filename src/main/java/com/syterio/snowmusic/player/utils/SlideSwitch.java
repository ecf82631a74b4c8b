/*
 * A toggle drawn as a rounded track with a white knob. performClick flips mStatus, redraws and
 * notifies the listener, while setStatus changes the state and redraws without notifying.
 * onMeasure asks for 52 by 28 dp unless the parent dictates the size.
 */
package com.syterio.snowmusic.player.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关控件: a tap toggles it and reports the new status, 1 on and 0 off.
 */
public class SlideSwitch extends View {

	public interface OnSwitchChangedListener {
		void onSwitchChanged(SlideSwitch obj, int status);
	}

	private boolean mStatus = false;
	private OnSwitchChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setStatus(boolean on) {
		mStatus = on;
		invalidate();
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		mListener = listener;
	}

	@Override
	public boolean performClick() {
		mStatus = !mStatus;
		invalidate();
		if (mListener != null) {
			mListener.onSwitchChanged(this, mStatus ? 1 : 0);
		}
		// super.performClick then runs any OnClickListener and sends the click accessibility
		// event, after the switch listener has already run.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// At density 2 this asks for 104 by 56 pixels, and resolveSize lets an exact or smaller
		// parent spec win.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		// The corner radius is half the height, so both ends of the track are semicircles; the
		// knob radius is 80% of it.
		float r = getHeight() / 2f;
		mRect.set(0, 0, w, getHeight());
		mPaint.setColor(mStatus ? 0xFF4CAF50 : 0xFFBDBDBD);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob centre sits one radius in from the right edge when on and from the left edge
		// when off.
		canvas.drawCircle(mStatus ? w - r : r, r, r * 0.8f, mPaint);
	}
}
