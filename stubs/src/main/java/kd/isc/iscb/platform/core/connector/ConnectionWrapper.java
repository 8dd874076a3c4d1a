// Stand-in for the product core's ConnectionWrapper: a JDBC connection to an outside database,
// opened from the URL, user and password of its database link.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class ConnectionWrapper implements AutoCloseable {
	private final Connection connection;

	public ConnectionWrapper(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/** Runs a query; its rows are read one by one. */
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> params, List<Integer> types) {
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i), types.get(i));
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			return new ObjectReader<DataRow>() {
				@Override
				public DataRow read() {
					try {
						if (!rs.next()) {
							return null;
						}
						DataRow row = new DataRow();
						for (int c = 1; c <= md.getColumnCount(); c++) {
							row.put(md.getColumnLabel(c), rs.getObject(c));
						}
						return row;
					} catch (SQLException e) {
						throw new IscBizException(e);
					}
				}

				@Override
				public void close() {
					try {
						ps.close();
					} catch (SQLException e) {
						throw new IscBizException(e);
					}
				}
			};
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** The table's columns, as the database describes them; an unknown table is an error. */
	public Table getTable(String name) {
		try {
			DatabaseMetaData md = connection.getMetaData();
			String[] found = find(md, name);
			Set<String> keys = new HashSet<>();
			try (ResultSet rs = md.getPrimaryKeys(null, found[0], found[1])) {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME"));
				}
			}
			List<Column> columns = new ArrayList<>();
			try (ResultSet rs = md.getColumns(null, found[0], found[1], null)) {
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME");
					columns.add(new Column(column, rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
							rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
							keys.contains(column)));
				}
			}
			return new Table(found[1], columns);
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** The table's indexes by name, their columns in order. */
	public Map<String, Index> getIndexInfo(String name) {
		Map<String, Index> indexes = new LinkedHashMap<>();
		try {
			DatabaseMetaData md = connection.getMetaData();
			String[] found = find(md, name);
			try (ResultSet rs = md.getIndexInfo(null, found[0], found[1], false, false)) {
				while (rs.next()) {
					String index = rs.getString("INDEX_NAME");
					if (index == null) {
						continue;
					}
					Index i = indexes.computeIfAbsent(index, k -> {
						try {
							return new Index(k, !rs.getBoolean("NON_UNIQUE"));
						} catch (SQLException e) {
							throw new IscBizException(e);
						}
					});
					String order = rs.getString("ASC_OR_DESC");
					i.getColumns().add(new Pair<>(rs.getString("COLUMN_NAME"), order == null ? "A" : order));
				}
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
		return indexes;
	}

	/** The schema and name under which the database knows a table, in whatever case it keeps them. */
	private static String[] find(DatabaseMetaData md, String name) throws SQLException {
		int dot = name.lastIndexOf('.');
		String schema = dot < 0 ? null : name.substring(0, dot);
		String table = name.substring(dot + 1);
		for (String t : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
			String s = schema == null ? null : t.equals(table) ? schema : t.equals(table.toUpperCase()) ? schema.toUpperCase() : schema.toLowerCase();
			try (ResultSet rs = md.getTables(null, s, t, null)) {
				if (rs.next()) {
					return new String[] { rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") };
				}
			}
		}
		throw new IscBizException("table not found: " + name);
	}

	@Override
	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			throw new IscBizException(e);
		}
	}
}
