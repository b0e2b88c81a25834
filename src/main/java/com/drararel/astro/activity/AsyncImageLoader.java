/*
 * Loads drawables from URLs off the main thread and caches each under a soft reference keyed by
 * its URL, so the garbage collector may drop it. A cache hit is returned at once. On a miss
 * loadDrawable returns null and starts a thread that fetches the bitmap, caches it when non-null,
 * and posts the callback to the main looper.
 */
package com.drararel.astro.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.drararel.astro.util.GetNetData;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 异步加载图片
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 已加载过的图片直接返回，否则返回null，在后台加载后在主线程回调
	 */
	public Drawable loadDrawable(final Context context, final String imageUrl,
			final ImageCallback callback) {
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		new Thread() {
			public void run() {
				Bitmap bitmap = GetNetData.requestImg(imageUrl);
				final Drawable drawable = bitmap == null ? null
						: new BitmapDrawable(context.getResources(), bitmap);
				if (drawable != null) {
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(
								drawable));
					}
				}
				// The callback is posted even when the fetch failed, with a null drawable, so
				// callers must check it.
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	/**
	 * 美女姐姐的图片
	 */
	public Drawable loadBeautiful(Context context, String imageUrl,
			ImageCallback callback) {
		return loadDrawable(context, imageUrl, callback);
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
