/*
 * Entries are evicted least recently used first once their summed byte counts pass the limit.
 */
package ata.core.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache keyed by {@code K}. The size given to the constructor is a number of
 * bytes: each entry counts as its bitmap's byte count.
 */
public class LruBitmapCache<K> extends LruCache<K, Bitmap> {

	public LruBitmapCache(int maxSizeBytes) {
		super(maxSizeBytes);
	}

	@Override
	protected int sizeOf(K key, Bitmap value) {
		// For example, a 100x100 ARGB_8888 bitmap counts as 40000.
		return value.getByteCount();
	}
}
