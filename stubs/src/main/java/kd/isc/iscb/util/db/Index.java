// Stand-in for the product core's Index: an index's name, uniqueness and columns (with "A" or "D" order).
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.misc.Pair;

public class Index {
	private final String indexName;
	private final boolean unique;
	private final List<Pair<String, String>> columns = new ArrayList<>();

	public Index(String indexName, boolean unique) {
		this.indexName = indexName;
		this.unique = unique;
	}

	public String getIndexName() {
		return indexName;
	}

	public boolean isUnique() {
		return unique;
	}

	public List<Pair<String, String>> getColumns() {
		return columns;
	}
}
