// Stand-in for the kd.bos platform's algo Row: one row of a data set, read by index or column name.
package kd.bos.algo;

public class Row {
	private final RowMeta meta;
	private final Object[] values;

	public Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public Object get(String column) {
		Field[] fields = meta.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(column)) {
				return values[i];
			}
		}
		return null;
	}

	public String getString(String column) {
		Object v = get(column);
		return v == null ? null : v.toString();
	}
}
