package com.renmelio.lazyloaderdemo.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * 播放界面的图片加载器: decodes covers at a larger size than the list thumbnails.
 */
public class MusicPlayerImageLoader extends ImageLoader {

	public MusicPlayerImageLoader(Context context) {
		super(600);
	}

	/**
	 * Loads the cover as the view's background, the placeholder background meanwhile. Once the
	 * cover is there, musicImg and playImageView are hidden so the cover shows alone.
	 */
	public void DisplayImageBack(String url, final ImageView imageView, boolean isLoadOnlyFromCache, int stubId,
			final ImageView musicImg, final ImageView playImageView) {
		imageView.setBackgroundResource(stubId);
		load(url, imageView, isLoadOnlyFromCache, new Target() {
			@Override
			public void show(Bitmap bitmap) {
				imageView.setBackgroundDrawable(new BitmapDrawable(imageView.getResources(), bitmap));
				musicImg.setVisibility(View.GONE);
				playImageView.setVisibility(View.GONE);
			}
		});
	}
}
