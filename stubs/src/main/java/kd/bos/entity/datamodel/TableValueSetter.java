// Stand-in for the kd.bos platform's TableValueSetter: rows of values for the fields named, to fill an entry at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
	private final List<String> fields = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
		this.fields.addAll(Arrays.asList(fields));
	}

	public void addField(String field) {
		fields.add(field);
	}

	public TableValueSetter addRow(Object... values) {
		rows.add(values);
		return this;
	}

	public List<String> getFields() {
		return fields;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public int getCount() {
		return rows.size();
	}
}
