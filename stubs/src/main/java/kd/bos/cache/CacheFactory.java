// Stand-in for the kd.bos platform's CacheFactory: the temporary file cache and the shared caches by region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final TempFileCache tempFileCache = new TempFileCache();
	private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}
}
