// Stand-in for the kd.bos platform's IPageCache: string values kept for one page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	void put(Map<String, String> values);

	Map<String, String> getAll();

	void remove(String key);
}
