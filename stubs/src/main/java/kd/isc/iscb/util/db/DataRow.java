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

	/** The columns and their values, in their order; as in get, a column is found by name in any case. */
	public Map<String, Object> toMap() {
		return new LinkedHashMap<String, Object>(values) {
			private static final long serialVersionUID = 1L;

			@Override
			public Object get(Object column) {
				return super.containsKey(column) || !(column instanceof String) ? super.get(column) : super.get(find((String) column));
			}

			@Override
			public boolean containsKey(Object column) {
				return super.containsKey(column) || column instanceof String && find((String) column) != null;
			}

			private String find(String column) {
				for (String k : keySet()) {
					if (k.equalsIgnoreCase(column)) {
						return k;
					}
				}
				return null;
			}
		};
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
