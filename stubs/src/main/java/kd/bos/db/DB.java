// Stand-in for the kd.bos platform's DB: statements on one of the platform's databases (the host's H2).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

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

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}
}
