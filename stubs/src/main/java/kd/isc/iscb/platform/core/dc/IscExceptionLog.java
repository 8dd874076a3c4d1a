// Stand-in for the product core's IscExceptionLog: the product's record of repeated failures of its background work, one row per kind and object (table t_iscb_exception_log of the platform's ISCB database).
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.except.IscBizException;

public class IscExceptionLog {
	/** The row of that kind and object (columns ftype, fobject_id, ferror_count, fmessage_tag ...); null when none. */
	public static DataRow query(String type, long objectId) {
		try (Connection cn = TX.getConnection("ISCB", true);
				PreparedStatement ps = cn.prepareStatement("SELECT * FROM t_iscb_exception_log WHERE ftype = ? AND fobject_id = ?")) {
			ps.setString(1, type);
			ps.setLong(2, objectId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				ResultSetMetaData md = rs.getMetaData();
				DataRow row = new DataRow();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				return row;
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}
}
