/*
 * Draws a lyric list as centred text lines. setmLrcList replaces the list, resets the current
 * index to 0 and redraws, while SetIndex only moves the index without invalidating, so the view
 * redraws only when something else invalidates it. onDraw places line i at (i - mIndex) line
 * heights from the vertical centre.
 */
package com.syterio.snowmusic.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syterio.snowmusic.player.LrcProcess.LrcContent;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌词显示: the current line sits in the middle in the highlight colour, the others above and
 * below it.
 */
public class LrcView extends View {

	private List<LrcContent> mLrcList = new ArrayList<LrcContent>();
	private int mIndex = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 16sp converted to pixels, so the text follows the user's font scale; the current line is
		// drawn 15% larger.
		float textSize = 16 * getResources().getDisplayMetrics().scaledDensity;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(textSize);
		mPaint.setColor(0xFF999999);
		mCurrentPaint.setTextAlign(Paint.Align.CENTER);
		mCurrentPaint.setTextSize(textSize * 1.15f);
		mCurrentPaint.setColor(0xFF33B5E5);
	}

	public void setmLrcList(List<LrcContent> lrcList) {
		mLrcList = lrcList;
		mIndex = 0;
		invalidate();
	}

	public void SetIndex(int index) {
		mIndex = index;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Spacing is 1.8 times the larger current-line size: at scaledDensity 2 that is
		// 32*1.15*1.8 = 66.24 pixels.
		float lineHeight = mCurrentPaint.getTextSize() * 1.8f;
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		for (int i = 0; i < mLrcList.size(); i++) {
			float y = centerY + (i - mIndex) * lineHeight;
			// Skips baselines at or above the top and more than one line height below the bottom;
			// that margin keeps a partly visible bottom line drawn.
			if (y > 0 && y < getHeight() + lineHeight) {
				canvas.drawText(mLrcList.get(i).getLrcStr(), centerX, y, i == mIndex ? mCurrentPaint : mPaint);
			}
		}
	}
}
