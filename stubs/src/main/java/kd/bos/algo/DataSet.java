// Stand-in for the kd.bos platform's DataSet: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final RowMeta rowMeta;
	private final List<Row> rows;

	public DataSet(RowMeta rowMeta, List<Row> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	@Override
	public void close() {
	}
}
