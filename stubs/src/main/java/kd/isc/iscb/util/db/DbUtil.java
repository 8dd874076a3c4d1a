// Stand-in for the product core's DbUtil: SQL through JDBC on a given connection, rows as DataRow (columns in lower case,
// as the module reads them; long texts as strings), and quiet closing.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public final class DbUtil {
	private DbUtil() {
	}

	/** All rows of a query. */
	public static List<DataRow> executeList(Connection cn, String sql, List<?> values, List<?> types) {
		try (ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types)) {
			List<DataRow> rows = new ArrayList<>();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				rows.add(row);
			}
			return rows;
		}
	}

	/** The first row of a query, or null. */
	public static DataRow executeRow(Connection cn, String sql) {
		return executeRow(cn, sql, Collections.emptyList(), Collections.emptyList());
	}

	public static DataRow executeRow(Connection cn, String sql, List<?> values, List<?> types) {
		try (ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types)) {
			return reader.read();
		}
	}

	/** The first column of the first row, or null. */
	public static Object executeScalar(Connection cn, String sql) {
		return executeScalar(cn, sql, Collections.emptyList(), Collections.emptyList());
	}

	public static Object executeScalar(Connection cn, String sql, List<?> values, List<?> types) {
		try (PreparedStatement ps = prepare(cn, sql, values, types); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	/** The number a count query answers (0 when it answers no row). */
	public static long executeCount(Connection cn, String sql, List<?> values, List<?> types) {
		Object n = executeScalar(cn, sql, values, types);
		return n == null ? 0L : ((Number) n).longValue();
	}

	/** Runs an insert, update or delete; the number of rows it changed. */
	public static int executeUpdate(Connection cn, String sql, List<?> values, List<?> types) {
		try (PreparedStatement ps = prepare(cn, sql, values, types)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	/** Runs a query; its rows are read one by one, the statement is closed with the reader. */
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> values, List<?> types) {
		PreparedStatement ps = null;
		try {
			ps = prepare(cn, sql, values, types);
			ResultSet rs = ps.executeQuery();
			return new RowReader(ps, rs);
		} catch (SQLException e) {
			close(ps);
			throw error(sql, e);
		}
	}

	/** Commits (or rolls back) what the connection did outside auto-commit, then closes it. */
	public static void close(Connection cn, boolean commit) {
		if (cn == null) {
			return;
		}
		try {
			if (!cn.isClosed() && !cn.getAutoCommit()) {
				if (commit) {
					cn.commit();
				} else {
					cn.rollback();
				}
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		} finally {
			close(cn);
		}
	}

	/** Closes a connection, reader, stream or statement; null and errors on closing are ignored. */
	public static void close(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// closing quietly
			}
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<?> values, List<?> types) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		try {
			for (int i = 0; values != null && i < values.size(); i++) {
				Object v = values.get(i);
				Object t = types != null && i < types.size() ? types.get(i) : null;
				if (t instanceof Number) {
					int type = ((Number) t).intValue();
					if (v == null) {
						ps.setNull(i + 1, type);
					} else {
						ps.setObject(i + 1, v, type);
					}
				} else {
					ps.setObject(i + 1, v);
				}
			}
			return ps;
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
	}

	private static IscBizException error(String sql, SQLException e) {
		return new IscBizException(e.getMessage() + "\nSQL: " + sql, e);
	}

	private static final class RowReader implements ObjectReader<DataRow> {
		private final PreparedStatement ps;
		private final ResultSet rs;
		private final String[] labels;

		RowReader(PreparedStatement ps, ResultSet rs) throws SQLException {
			this.ps = ps;
			this.rs = rs;
			ResultSetMetaData md = rs.getMetaData();
			labels = new String[md.getColumnCount()];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = md.getColumnLabel(i + 1).toLowerCase();
			}
		}

		@Override
		public DataRow read() {
			try {
				if (!rs.next()) {
					return null;
				}
				DataRow row = new DataRow();
				for (int i = 0; i < labels.length; i++) {
					Object v = rs.getObject(i + 1);
					// a text column of any length (CLOB) is read as its text
					row.put(labels[i], v instanceof java.sql.Clob ? rs.getString(i + 1) : v);
				}
				return row;
			} catch (SQLException e) {
				throw new IscBizException(e.getMessage(), e);
			}
		}

		@Override
		public void close() {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
	}
}
