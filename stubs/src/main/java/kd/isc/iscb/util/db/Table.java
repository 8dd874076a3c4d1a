// Stand-in for the product core's Table: a table's name and columns.
package kd.isc.iscb.util.db;

import java.util.List;

public class Table {
	private final String name;
	private final List<Column> fields;

	public Table(String name, List<Column> fields) {
		this.name = name;
		this.fields = fields;
	}

	public int getFieldCount() {
		return fields.size();
	}

	public Column getField(int index) {
		return fields.get(index);
	}

	@Override
	public String toString() {
		return name;
	}
}
