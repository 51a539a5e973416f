/*
 * Keeps resized bitmaps in memory by string id behind soft references, so the runtime may drop
 * them under memory pressure. get returns an entry only while it is still held and large enough
 * for the requested size; otherwise it returns null.
 */
package com.belvira.commonlib.util;

import com.belvira.commonlib.util.ImageLoader.ResizedBitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache {
	private static final String TAG = MemoryCache.class.getName();

	private Map<String, SoftReference<ResizedBitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<ResizedBitmap>>());

	public ResizedBitmap get(String id, int requestWidthPx, int requestHeightPx) {
		if (!cache.containsKey(id)) {
			LogUtil.w(TAG, "cache not hit: " + id);
			return null;
		}
		ResizedBitmap ref = cache.get(id).get();
		if (ref == null) {
			LogUtil.w(TAG, "cache not hit (ref null): " + id);
			return null;
		}

		// A requested size of 0 only accepts a bitmap kept at its original size
		if (((requestWidthPx == 0 || ref.bitmap.getWidth() < requestWidthPx)
				&& ref.bitmap.getWidth() < ref.originalWidthPx)
				|| ((requestHeightPx == 0 || ref.bitmap.getHeight() < requestHeightPx)
						&& ref.bitmap.getHeight() < ref.originalHeightPx)) {
			// For example, if an 800x600 original is kept at 400x300, a 300x200 request hits,
			// while a 600x400 or 0x0 request misses; a bitmap kept at 800x600 hits any request,
			// since neither side is below the original.
			LogUtil.w(TAG, "cache not hit (resized too small): " + id);
			return null;
		}

		LogUtil.i(TAG, "cache hit: " + id + ", ref=" + ref);
		return ref;
	}

	public void put(String id, ResizedBitmap resizedBitmap) {
		cache.put(id, new SoftReference<ResizedBitmap>(resizedBitmap));
	}

	public void clear() {
		cache.clear();
	}
}
