// Stand-in for the product core's CacheableObjectManager: the in-process caches of the core, all cleared at once.
package kd.isc.iscb.platform.core.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheableObjectManager {
	private static final List<Map<?, ?>> CACHES = new CopyOnWriteArrayList<>();

	private CacheableObjectManager() {
	}

	/** A new cache of the core, emptied by clearCache. */
	public static <K, V> Map<K, V> newCache() {
		Map<K, V> cache = new ConcurrentHashMap<>();
		CACHES.add(cache);
		return cache;
	}

	public static void clearCache() {
		for (Map<?, ?> cache : CACHES) {
			cache.clear();
		}
	}
}
