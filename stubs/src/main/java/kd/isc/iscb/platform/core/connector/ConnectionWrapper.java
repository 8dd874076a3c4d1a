// Stand-in for the product core's ConnectionWrapper: a connection to an outside system, made by the connector
// factory of its link's type; for a database a JDBC connection, opened from the URL, user and password of its link.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class ConnectionWrapper implements AutoCloseable {
	private final Connection connection;
	private final ConnectionFactory factory;
	private final DynamicObject config;

	public ConnectionWrapper(Connection connection) {
		this(connection, null, null);
	}

	/** A connection made by a factory for a link; a system that is no database has no JDBC connection. */
	public ConnectionWrapper(Connection connection, ConnectionFactory factory, DynamicObject config) {
		this.connection = connection;
		this.factory = factory;
		this.config = config;
	}

	public Connection getConnection() {
		return connection;
	}

	public ConnectionFactory getFactory() {
		if (factory == null) {
			throw new IscBizException("连接没有连接器工厂。");
		}
		return factory;
	}

	/** The row of the link the connection was made for. */
	public DynamicObject getConfig() {
		return config;
	}

	private Connection jdbc() {
		if (connection == null) {
			throw new IscBizException(String.format("连接（%s）不是数据库连接，不能执行SQL。", config == null ? "" : config.getString("number")));
		}
		return connection;
	}

	/** Runs a statement with its parameters; the count of rows it changed. */
	public int executeUpdate(String sql, List<Object> params, List<Integer> types) {
		try (PreparedStatement ps = jdbc().prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i), types.get(i));
			}
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** The query cut to its first rows, in the database's dialect (H2: the standard FETCH FIRST, good in all its modes). */
	public String topSQL(String sql, int top) {
		String product;
		try {
			product = jdbc().getMetaData().getDatabaseProductName().toLowerCase();
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
		if (product.contains("microsoft") || product.contains("sql server")) {
			String t = sql.trim();
			int at = t.regionMatches(true, 0, "select distinct ", 0, 16) ? 16 : t.regionMatches(true, 0, "select ", 0, 7) ? 7 : -1;
			return at < 0 ? t : t.substring(0, at) + "TOP " + top + " " + t.substring(at);
		}
		if (product.contains("oracle")) {
			return "SELECT * FROM (" + sql + ") WHERE ROWNUM <= " + top;
		}
		if (product.contains("db2") || product.contains("h2")) {
			return sql + " FETCH FIRST " + top + " ROWS ONLY";
		}
		return sql + " LIMIT " + top;
	}

	/** Runs a query; its rows are read one by one. */
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> params, List<Integer> types) {
		try {
			PreparedStatement ps = jdbc().prepareStatement(sql);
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
			DatabaseMetaData md = jdbc().getMetaData();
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
			DatabaseMetaData md = jdbc().getMetaData();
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
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			throw new IscBizException(e);
		}
	}
}
