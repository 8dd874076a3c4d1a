// Stand-in for the product core's ConnectionUtil: the connection to the system of an integration object
// (isc_metadata_schema: group -> isc_data_source: dblink).
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectionUtil {
	private ConnectionUtil() {
	}

	public static ConnectionWrapper getConnectionByMeta(DynamicObject meta) {
		if (meta == null) {
			throw new IscBizException("集成对象不存在。");
		}
		long dblink = DataSource.get(meta.getLong("group_id")).getDbLink();
		if (dblink == 0) {
			throw new IscBizException(String.format("集成对象（%s）的数据源未配置连接。", meta.get("full_name")));
		}
		return ConnectionManager.getConnection(dblink);
	}
}
