// Stand-in for the kd.bos platform's ListSelectedRow: one row selected in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private Object primaryKeyValue;
	private String number;
	private String name;
	private int rowKey;

	public ListSelectedRow() {
	}

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public ListSelectedRow(Object primaryKeyValue, String number, String name, int rowKey) {
		this.primaryKeyValue = primaryKeyValue;
		this.number = number;
		this.name = name;
		this.rowKey = rowKey;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public int getRowKey() {
		return rowKey;
	}
}
