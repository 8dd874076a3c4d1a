// Stand-in for the product core's EventFailTotalUtil: the daily count of failed events of each database link
// (t_iscb_evt_fail_log in the ISCB database), counted in the link's own event queue (T_ISCB_CON_EVT_QUE, state F)
// or -1 with the error when the queue could not be read.
package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class EventFailTotalUtil {
	private static final String COUNT_SUM = "SUM(CASE WHEN ffail_count < 0 THEN 1 ELSE ffail_count END)";

	/** Counts the link's failed events now and keeps the count as today's. */
	public static void updateEvtLogFail(long dblink) {
		int count;
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dblink);
				PreparedStatement ps = cn.getConnection().prepareStatement("SELECT COUNT(*) FROM T_ISCB_CON_EVT_QUE WHERE fstate = 'F'");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			count = rs.getInt(1);
		} catch (SQLException e) {
			throw new IscBizException("统计失败的事件失败：" + e.getMessage(), e);
		}
		saveEventLogFail(dblink, getDatabaseType(dblink), count, null);
	}

	/** The type of the link's database (database_type of isc_database_link). */
	public static String getDatabaseType(long dblink) {
		DynamicObject link = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link");
		if (link == null) {
			throw new IscBizException("数据库连接(" + dblink + ")不存在。");
		}
		return link.getString("database_type");
	}

	/** Keeps today's count of the link's failed events (-1: the queue could not be read, for the reason given). */
	public static void saveEventLogFail(long dblink, String databaseType, int count, String errorMsg) {
		Timestamp today = Timestamp.valueOf(LocalDate.now().atStartOfDay());
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try (Connection cn = TX.getConnection("ISCB", false)) {
			int updated;
			try (PreparedStatement ps = cn.prepareStatement("UPDATE t_iscb_evt_fail_log SET fdatabase_type = ?, ffail_count = ?,"
					+ " fmessage = ?, fmodified_time = ? WHERE fdblink_id = ? AND fcreated_time >= ?")) {
				Object[] values = { databaseType, count, StringUtil.trim(errorMsg, 2000), now, dblink, today };
				set(ps, values);
				updated = ps.executeUpdate();
			}
			if (updated == 0) {
				try (PreparedStatement ps = cn.prepareStatement("INSERT INTO t_iscb_evt_fail_log (fid, fdblink_id, fdatabase_type,"
						+ " ffail_count, fmessage, fcreated_time, fmodified_time) VALUES (?,?,?,?,?,?,?)")) {
					set(ps, new Object[] { IDService.get().genLongId(), dblink, databaseType, count, StringUtil.trim(errorMsg, 2000), now, now });
					ps.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new IscBizException("保存事件失败统计失败：" + e.getMessage(), e);
		}
	}

	/** The link with the most failed events in the last days (1 or 7): its id and name; empty when none failed. */
	public static Map<String, String> getMaxFailedDblink(String days) {
		Map<String, String> map = new HashMap<>(2);
		String sql = "SELECT TOP 1 fdblink_id, " + COUNT_SUM + " total FROM t_iscb_evt_fail_log WHERE fcreated_time >= ?"
				+ " GROUP BY fdblink_id HAVING " + COUNT_SUM + " > 0 ORDER BY total DESC";
		try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = cn.prepareStatement(sql)) {
			ps.setTimestamp(1, since(D.i(days)));
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					long dblink = rs.getLong(1);
					DynamicObject link = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link");
					map.put("dblink", String.valueOf(dblink));
					map.put("dbname", link == null ? null : link.getString("name"));
				}
			}
		} catch (SQLException e) {
			throw new IscBizException("查询事件失败统计失败：" + e.getMessage(), e);
		}
		return map;
	}

	/** The failed events of all links in the last days (1 or 7); a day whose queue could not be read counts one. */
	public static long getAllEventFailLogTotal(Connection cn, Integer days) {
		try (PreparedStatement ps = cn.prepareStatement("SELECT " + COUNT_SUM + " FROM t_iscb_evt_fail_log WHERE fcreated_time >= ?")) {
			ps.setTimestamp(1, since(days == null ? 1 : days));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : 0L;
			}
		} catch (SQLException e) {
			throw new IscBizException("查询事件失败统计失败：" + e.getMessage(), e);
		}
	}

	private static Timestamp since(int days) {
		return Timestamp.valueOf(LocalDate.now().minusDays(Math.max(days, 1) - 1L).atStartOfDay());
	}

	private static void set(PreparedStatement ps, Object[] values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
	}
}
