// Stand-in for the product core's InterfaceCenterUtil: checks of the interface centre.
package kd.isc.iscb.platform.core.ext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Numbers and indexes unique in the entity kept in a table (t_iscb_connection_type, t_isc_database_link,
 * t_isc_datasource, t_iscb_apic_script); the form a form is made from (the platform's form designs, t_meta_formdesign
 * of "sys.meta"); and whether an outside system's type (isc_connection_type_x) is published to the integration, that
 * is enabled.
 */
public class InterfaceCenterUtil {
	private static final Map<String, String> ENTITIES = Map.of("t_iscb_connection_type", "isc_connection_type", "t_isc_database_link",
			"isc_database_link", "t_isc_datasource", "isc_data_source", "t_iscb_apic_script", "isc_apic_script");

	/** Whether another row (not the one of that id) of the table has the number. */
	public static boolean checkDuplicateNumber(String table, String id, String number) {
		return exists(table, id, new QFilter("number", "=", number));
	}

	public static boolean checkDuplicateIndex(String table, String id, long index) {
		return exists(table, id, new QFilter("index", "=", index));
	}

	/** The number of the form the form is made from; null when none. */
	public static String getParentForm(String form) {
		String sql = "SELECT p.fnumber FROM t_meta_formdesign f JOIN t_meta_formdesign p ON p.fid = f.fparentid WHERE f.fnumber = ?";
		try (Connection cn = TX.getConnection("sys.meta", true); PreparedStatement ps = cn.prepareStatement(sql)) {
			ps.setString(1, form);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** Whether the type of an outside system's configuration (its database_type) is enabled, that is published. */
	public static boolean connectionTypeIsEnabled(DynamicObject cnConfig) {
		DynamicObject type = MetaTable.ref(cnConfig, "database_type", "isc_connection_type_x");
		return type != null && D.x(type.get("enable"));
	}

	private static boolean exists(String table, String id, QFilter filter) {
		String entity = ENTITIES.get(table.toLowerCase());
		if (entity == null) {
			throw new IscBizException("未知的表：" + table);
		}
		return QueryServiceHelper.exists(entity, new QFilter[] { filter, new QFilter("id", "!=", D.l(id)) });
	}
}
