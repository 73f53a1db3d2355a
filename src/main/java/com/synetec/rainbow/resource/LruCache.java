package com.synetec.rainbow.resource;

/**
 * android.util.LruCache with clear(), which evicts every entry through entryRemoved.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}

	public void clear() {
		evictAll();
	}
}
