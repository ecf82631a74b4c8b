/*
 * Loads images into ImageViews without blocking the main thread. load first looks in a
 * process-wide LruCache keyed by requiredSize plus the url. On a miss it queues a task on a shared
 * five-thread pool, which calls getBitmap to read or download the file and downsample it, then
 * posts the result back through the main-looper handler. The imageViews map keeps the latest url
 * asked for each view, and both the task and the posted callback check it, so a view since asked
 * for another url is skipped. DisplayImage sets the placeholder before load, and subclasses pass
 * their own Target to load.
 */
package com.renmelio.lazyloaderdemo.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.renmelio.lazyloaderdemo.util.FileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载器: shows the placeholder, then loads the image in the background from memory, from the
 * file cache under FileManager.getSaveFilePath(), or from the network into that file cache. An
 * ImageView that was asked for another url in the meantime keeps the newer image.
 */
public class ImageLoader {

	protected interface Target {
		void show(Bitmap bitmap);
	}

	/**
	 * The budget is an eighth of the heap's maximum in bytes, and sizeOf charges row bytes times
	 * height, so a 150x150 ARGB_8888 bitmap costs 600*150 = 90000. Being static, it is shared by
	 * every loader.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	/**
	 * Static, so every ImageLoader instance queues on these same five threads.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(5);

	/**
	 * Weak keys let a discarded view's entry disappear; the map is synchronized because worker
	 * threads read it while the main thread writes it.
	 */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Smallest edge, in pixels, that downsampling keeps. It also prefixes the cache key, so one
	 * url decoded at 150 and at 600 takes two entries.
	 */
	private final int requiredSize;

	public ImageLoader(Context context) {
		// The context argument is not used; list loaders get the 150-pixel size.
		this(150);
	}

	protected ImageLoader(int requiredSize) {
		this.requiredSize = requiredSize;
	}

	public void DisplayImage(String url, final ImageView imageView, boolean isLoadOnlyFromCache, int stubId) {
		imageView.setImageResource(stubId);
		load(url, imageView, isLoadOnlyFromCache, new Target() {
			@Override
			public void show(Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);
			}
		});
	}

	protected void load(final String url, final ImageView imageView, final boolean isLoadOnlyFromCache,
			final Target target) {
		// Recorded before the cache lookup so that a pending task for this view's older url finds
		// itself stale.
		imageViews.put(imageView, url);
		// Example: size 150 and url "img.jpg" give the key "150img.jpg".
		final String key = requiredSize + url;
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			target.show(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Skips the disk and network work when the view was reassigned while this task
				// waited in the queue.
				if (!url.equals(imageViews.get(imageView))) {
					return;
				}
				final Bitmap bitmap = getBitmap(url, isLoadOnlyFromCache);
				// A null result, from a cache-only miss, a failed download or an undecodable file,
				// leaves the placeholder showing.
				if (bitmap == null) {
					return;
				}
				memoryCache.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, because the view may have been
						// reassigned during the download.
						if (url.equals(imageViews.get(imageView))) {
							target.show(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url, boolean isLoadOnlyFromCache) {
		File dir = new File(FileManager.getSaveFilePath());
		// The file is named by the decimal hashCode of the url, so the same url always maps to the
		// same file.
		File file = new File(dir, String.valueOf(url.hashCode()));
		if (!file.exists() && isLoadOnlyFromCache) {
			return null;
		}
		// Written under a per-thread name first: one url is often requested for several views.
		File tmp = new File(dir, file.getName() + "." + Thread.currentThread().getId());
		try {
			if (!file.exists()) {
				dir.mkdirs();
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				conn.disconnect();
				// The cache name only ever receives a finished download, so a download that throws
				// leaves nothing under that name.
				tmp.renameTo(file);
			}
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// With inJustDecodeBounds this pass only fills outWidth and outHeight and allocates no
			// pixels.
			decode(file, bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Doubles the sample size while one more halving keeps both edges at or above
			// requiredSize. Example, 1200x900 at 150: 600x450 passes (2), 300x225 passes (4),
			// 150x112 fails, so the decode is about 300x225.
			while (bounds.outWidth / (options.inSampleSize * 2) >= requiredSize
					&& bounds.outHeight / (options.inSampleSize * 2) >= requiredSize) {
				options.inSampleSize *= 2;
			}
			return decode(file, options);
		} catch (Exception e) {
			// Only the temporary file is removed; an existing cache file is kept.
			tmp.delete();
			return null;
		}
	}

	// Decoded from a stream rather than with decodeFile, which goes through the file descriptor.
	private Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}
}
