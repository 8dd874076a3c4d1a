// Stand-in for the kd.bos platform's CommonFilterColumn: a field of a filter panel's common filters.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
	public CommonFilterColumn() {
	}

	public CommonFilterColumn(String fieldName) {
		super(fieldName);
	}
}
