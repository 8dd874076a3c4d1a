// Stand-in for the kd.bos platform's DB: statements on one of the platform's databases (the host's H2).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.host.Databases;

public class DB {
	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return update(route, sql, params) >= 0;
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		try (Connection cn = Databases.connect(route.getRouteKey()); PreparedStatement ps = cn.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		try (Connection cn = Databases.connect(route.getRouteKey()); PreparedStatement ps = cn.prepareStatement(sql)) {
			for (Object[] p : params) {
				bind(ps, p);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * algoKey is ignored in this stub, while the platform's DB uses it to identify the data set it
	 * returns.
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, new Object[0]);
	}

	/** Runs a query; its rows are read into a data set. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		try (Connection cn = Databases.connect(route.getRouteKey()); PreparedStatement ps = cn.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				Field[] fields = new Field[md.getColumnCount()];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = new Field(md.getColumnLabel(i + 1));
				}
				RowMeta meta = new RowMeta(fields);
				List<Row> rows = new ArrayList<>();
				while (rs.next()) {
					Object[] values = new Object[fields.length];
					for (int i = 0; i < values.length; i++) {
						values[i] = rs.getObject(i + 1);
					}
					rows.add(new Row(meta, values));
				}
				return new DataSet(meta, rows);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int update(DBRoute route, SqlBuilder sql) {
		return update(route, sql.getSql(), sql.getParams().toArray());
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}
}
