// Stand-in for the product core's ClearLogUtil: the last clearing of logs (t_iscb_clear_record in the ISCB database).
package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.except.IscBizException;

public class ClearLogUtil {
	/** The newest clearing record, null when logs were never cleared. */
	public static DataRow getRecord() {
		String sql = "SELECT TOP 1 fid, fstart_time, fend_time, foperator_id, fcount FROM t_iscb_clear_record ORDER BY fstart_time DESC";
		try (Connection cn = TX.getConnection("ISCB", true); Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			if (!rs.next()) {
				return null;
			}
			ResultSetMetaData md = rs.getMetaData();
			DataRow row = new DataRow();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
			}
			return row;
		} catch (SQLException e) {
			throw new IscBizException("读取日志清理记录失败：" + e.getMessage(), e);
		}
	}
}
