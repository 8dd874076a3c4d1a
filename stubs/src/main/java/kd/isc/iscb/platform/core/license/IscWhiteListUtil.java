// Stand-in for the product core's IscWhiteListUtil: works out the licence state of white-list rows (isc_white_list:
// type, spk) from the tenant's licence, and writes it on the row and in the table t_isc_white_list.
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.util.except.IscBizException;

public class IscWhiteListUtil {
	/** Refreshes the rows' states; true when at least one row was found. */
	public static boolean refreshState(Object[] ids) {
		IscWhiteListState state = LicenseCache.refreshTenant().isExpired() ? IscWhiteListState.EXPIRED : IscWhiteListState.NORMAL;
		boolean found = false;
		try (Connection cn = TX.getConnection("ISCB", false)) {
			for (Object id : ids) {
				DynamicObject row = id == null ? null : BusinessDataServiceHelper.loadSingle(id, "isc_white_list");
				if (row == null) {
					continue;
				}
				found = true;
				row.set("state", state.name());
				SaveServiceHelper.save(new DynamicObject[] { row });
				try (PreparedStatement del = cn.prepareStatement("DELETE FROM t_isc_white_list WHERE fid = ?");
						PreparedStatement ins = cn.prepareStatement("INSERT INTO t_isc_white_list(fid, ftype, fspk, fstate) VALUES(?,?,?,?)")) {
					del.setLong(1, row.getLong("id"));
					del.executeUpdate();
					ins.setLong(1, row.getLong("id"));
					ins.setString(2, row.getString("type"));
					ins.setLong(3, row.getLong("spk"));
					ins.setString(4, state.name());
					ins.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new IscBizException("白名单状态写入失败：" + e.getMessage(), e);
		}
		return found;
	}
}
