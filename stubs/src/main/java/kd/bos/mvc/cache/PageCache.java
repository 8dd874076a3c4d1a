// Stand-in for the kd.bos platform's PageCache: the page cache of one page id, reachable from any thread.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
	private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
	private final Map<String, String> values;

	public PageCache(String pageId) {
		values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
	}

	/** Forgets every page's cache (the host starts afresh, its page ids anew). */
	public static void reset() {
		PAGES.clear();
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void put(Map<String, String> map) {
		map.forEach(this::put);
	}

	@Override
	public Map<String, String> getAll() {
		return new HashMap<>(values);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}
}
