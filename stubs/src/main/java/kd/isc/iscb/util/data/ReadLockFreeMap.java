// Stand-in for the product core's ReadLockFreeMap: a map read without locks (copy on write; writes are serialized).
package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {
	private volatile Map<K, V> map = Collections.emptyMap();

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public synchronized V put(K key, V value) {
		Map<K, V> copy = new HashMap<>(map);
		V old = copy.put(key, value);
		map = Collections.unmodifiableMap(copy);
		return old;
	}

	@Override
	public synchronized V remove(Object key) {
		if (!map.containsKey(key)) {
			return null;
		}
		Map<K, V> copy = new HashMap<>(map);
		V old = copy.remove(key);
		map = Collections.unmodifiableMap(copy);
		return old;
	}

	@Override
	public synchronized void clear() {
		map = Collections.emptyMap();
	}

	/** A snapshot: later writes do not show in it. */
	@Override
	public Set<Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}
