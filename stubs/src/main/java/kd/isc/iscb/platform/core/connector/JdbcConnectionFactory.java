// Stand-in for the product core's JdbcConnectionFactory: the connector of outside databases, over JDBC from the
// URL, user and password of the link; the remote event queue is the table T_ISCB_CON_EVT_QUE.
package kd.isc.iscb.platform.core.connector;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class JdbcConnectionFactory extends ConnectionFactory {
	@Override
	public ConnectionWrapper getConnection(DynamicObject link) {
		String url = D.s(link.get("url"));
		if (url == null) {
			throw new IscBizException(String.format("连接（%s）未配置JDBC URL。", link.getString("number")));
		}
		try {
			return new JdbcConnectionWrapper(DriverManager.getConnection(url, link.getString("user"), link.getString("password")), this, link);
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	public Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String table) {
		return cn.getIndexInfo(table);
	}

	/** Tables, views and entities are the database's tables and views, in any case. */
	@Override
	public boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
		if (fullName == null || !("TABLE".equals(type) || "VIEW".equals(type) || "ENTITY".equals(type))) {
			return false;
		}
		int dot = fullName.lastIndexOf('.');
		String schema = dot < 0 ? null : fullName.substring(0, dot);
		String table = fullName.substring(dot + 1);
		try {
			DatabaseMetaData md = cn.getConnection().getMetaData();
			for (String t : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
				String s = schema == null ? null : t.equals(table) ? schema : t.equals(table.toUpperCase()) ? schema.toUpperCase() : schema.toLowerCase();
				try (ResultSet rs = md.getTables(null, s, t, null)) {
					if (rs.next()) {
						return true;
					}
				}
			}
			return false;
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** Marks the events as pushed again ("R"), for the remote system to push them. */
	@Override
	public void rePushEventData(ConnectionWrapper cn, List<Object> eventIds) {
		if (eventIds.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE T_ISCB_CON_EVT_QUE SET FSTATE = ?, FMODIFIED_TIME = ? WHERE FID IN (");
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		values.add("R");
		types.add(Types.VARCHAR);
		values.add(new Timestamp(System.currentTimeMillis()));
		types.add(Types.TIMESTAMP);
		for (int i = 0; i < eventIds.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
			values.add(eventIds.get(i));
			types.add(Types.VARCHAR);
		}
		cn.executeUpdate(sql.append(')').toString(), values, types);
	}
}
