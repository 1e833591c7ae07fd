/*
 * Volley image cache with two layers: a static map of soft references that every instance shares,
 * and an LRU cache whose budget is counted in bytes. Lookups try the soft map first and only then
 * the LRU; stores go into both.
 */
package com.symevio.SymeVio;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapLruImageCache extends LruCache<String, Bitmap> implements
		ImageLoader.ImageCache {
	private final String TAG = getClass().getSimpleName();

	SoftReference<Bitmap> bitmapRef;
	/**
	 * Static, so each new instance replaces the map for all instances.
	 */
	static HashMap<String, SoftReference<Bitmap>> bitmapMap;

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);

		bitmapMap = new HashMap<String, SoftReference<Bitmap>>();
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Byte size of the bitmap; for example, a 100×100 ARGB_8888 image gives 400 × 100 =
		// 40,000.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {

		if (bitmapMap != null) {
			bitmapRef = bitmapMap.get(url);
			if (bitmapRef != null) {
				// If the key exists, its referent is returned even when it has already been
				// cleared to null, and the LRU is not consulted.
				return bitmapRef.get();
			}
		}

		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {

		if (bitmapMap != null) {

			// Clearing happens only once the map holds more than 25 entries, so it never grows
			// past 26.
			if (bitmapMap.size() > 25) {
				bitmapMap.clear();
			}

			bitmapRef = new SoftReference<Bitmap>(bitmap);
			try {
				bitmapMap.put(url, bitmapRef);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		put(url, bitmap);
	}
}
