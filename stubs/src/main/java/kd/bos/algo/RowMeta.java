// Stand-in for the kd.bos platform's RowMeta: the columns of a data set.
package kd.bos.algo;

public class RowMeta {
	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}
}
