// Stand-in for the product core's DataRow: one row of a query, its columns read by name in any case.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public void put(String column, Object value) {
		values.put(column, value);
	}

	public Object get(String column) {
		if (values.containsKey(column)) {
			return values.get(column);
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(column)) {
				return e.getValue();
			}
		}
		return null;
	}

	public Object getValue(String column) {
		return get(column);
	}

	public Map<String, Object> toMap() {
		return new LinkedHashMap<>(values);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
