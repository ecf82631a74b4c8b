/*
 * Builds view animations. Each method returns a new AnimationSet whose children share the set's
 * interpolator. Every child runs for the same nTime milliseconds, and bEnd decides whether the
 * view stays at the animation's end state afterwards. None of the three methods reads the stored
 * context.
 */
package com.syterio.snowmusic.entity;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class AnimaAccess {
	private Context mContext = null;

	public AnimaAccess(Context context) {
		mContext = context;
	}
	
	public AnimationSet moveAnimation(float xFrom, float xTo, float yFrom,
			float yTo, int nTime, boolean bEnd) {
		AnimationSet animationSet = null;
		TranslateAnimation translateAnimation = null;
		// true makes the children share the set's interpolator rather than each using its own.
		animationSet = new AnimationSet(true);
		// These four values are absolute pixel offsets; for example, xFrom 0 and xTo 100 slide the
		// view 100 px to the right.
		translateAnimation = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
		translateAnimation.setDuration(nTime);
		animationSet.addAnimation(translateAnimation);
		animationSet.setFillAfter(bEnd);
		return animationSet;
	}

	public AnimationSet moveAnimationSelf(float xFrom, float xTo, float yFrom,
			float yTo, int nTime, boolean bEnd) {
		AnimationSet animationSet = null;
		TranslateAnimation translateAnimation = null;
		animationSet = new AnimationSet(true);
		// These values are fractions of the view's own size; for example, xFrom 0 and xTo 1.0 move
		// the view by one full width.
		translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				xFrom, Animation.RELATIVE_TO_SELF, xTo,
				Animation.RELATIVE_TO_SELF, yFrom, Animation.RELATIVE_TO_SELF,
				yTo);
		translateAnimation.setDuration(nTime);
		animationSet.addAnimation(translateAnimation);
		animationSet.setFillAfter(bEnd);
		return animationSet;
	}

	/**
	 * Fades and slides at once; for example, alphaFrom 0 and alphaTo 1 fade the view in while it
	 * moves relative to its own size.
	 */
	public AnimationSet alphaAnimation(float alphaFrom, float alphaTo,
			float xFrom, float xTo, float yFrom, float yTo, int nTime,
			boolean bEnd) {
		AnimationSet animationSet = null;
		AlphaAnimation alphaAnimation = null;
		TranslateAnimation translateAnimation = null;
		animationSet = new AnimationSet(true);
		alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
		translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				xFrom, Animation.RELATIVE_TO_SELF, xTo,
				Animation.RELATIVE_TO_SELF, yFrom, Animation.RELATIVE_TO_SELF,
				yTo);
		alphaAnimation.setDuration(nTime);
		translateAnimation.setDuration(nTime);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(translateAnimation);
		// With bEnd false the view jumps back to its starting place and opacity when the animation
		// ends.
		animationSet.setFillAfter(bEnd);
		return animationSet;
	}
	

}
