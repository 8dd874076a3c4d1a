// Stand-in for the kd.bos platform's IAppCache: a cache of one application, in memory.
package kd.bos.entity.cache;

public interface IAppCache {
	<T> T get(String key, Class<T> type);

	void put(String key, Object value);

	void remove(String key);

	void clear();
}
