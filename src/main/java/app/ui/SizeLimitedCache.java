/*
 * Wraps exactly one LRU cache, the platform one or the support one, as chosen by the constructor
 * flag; the other field stays null. Both caches ask entrySize for each entry's weight against
 * maxSize.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.util.LruCache;

/*
* Size-limited cache backed either by the platform LruCache or by the support one.
*/
@SuppressLint("NewApi")
public class SizeLimitedCache<K, V> {
	public final LruCache<K, V> lruCache;
    public final android.support.v4.util.LruCache<K, V> supportCache;
	public final boolean useSupportCache;
	public SizeLimitedCache(int maxSize, boolean useSupportCache) {
		this.useSupportCache = useSupportCache;
		if (useSupportCache) {
			lruCache = null;
		    // Both variants share the same overrides: sizeOf delegates to entrySize, eviction
		    // needs no extra work, and create returns null, so a lookup miss returns null instead
		    // of building a value.
		    supportCache = new android.support.v4.util.LruCache<K, V>(maxSize) {
				@Override
	            protected int sizeOf(K key, V value) {
	                return entrySize(key, value);
	            }
				@Override
	            protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
	            }
				@Override
				protected V create(K key) {
			        return null;
			    }
	        };
		} else {
			supportCache = null;
			lruCache = new LruCache<K, V>(maxSize) {
				@Override
				protected int sizeOf(K key, V value) {
		            return entrySize(key, value);
		        }
				@Override
		        protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
		        }
				@Override
				protected V create(K key) {
	                return null;
	            }
			};
		}
	}
	/**
	 * Delegates to whichever cache the flag selected.
	 */
	@Override
	public final synchronized String toString() {
		return useSupportCache ? supportCache.toString() : lruCache.toString();
	}
	/**
	 * Called through sizeOf by either backing cache whenever an entry is added or removed.
	 */
	public int entrySize(K key, V value) {
		throw null;
	}
}
