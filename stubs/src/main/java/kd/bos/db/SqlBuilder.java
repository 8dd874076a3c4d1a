// Stand-in for the kd.bos platform's SqlBuilder: SQL text built in parts, with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String part, Object... values) {
		if (sql.length() > 0) {
			sql.append(' ');
		}
		sql.append(part);
		params.addAll(Arrays.asList(values));
		return this;
	}

	/** "field IN (?, ?, ...)" for the values given. */
	public SqlBuilder appendIn(String field, Collection<?> values) {
		StringBuilder in = new StringBuilder(field).append(" IN (");
		int i = 0;
		for (Object v : values) {
			in.append(i++ == 0 ? "?" : ", ?");
			params.add(v);
		}
		return append(in.append(')').toString());
	}

	public SqlBuilder appendIn(String field, Object[] values) {
		return appendIn(field, Arrays.asList(values));
	}

	public String getSql() {
		return sql.toString();
	}

	public List<Object> getParams() {
		return params;
	}
}
