// Stand-in for the kd.bos platform's DistributeSessionlessCache: a shared cache of one region, in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	private final Map<String, Object> values = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void put(String key, Object value, int timeoutSeconds) {
		values.put(key, value);
	}

	public void remove(String key) {
		values.remove(key);
	}
}
