// Stand-in for the product core's CollectionUtils: emptiness of collections and maps (null is empty).
package kd.isc.iscb.platform.core.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}
}
