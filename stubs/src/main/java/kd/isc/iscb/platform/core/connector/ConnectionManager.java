// Stand-in for the product core's ConnectionManager: connections to outside databases over JDBC, from the
// URL, user and password stored on the database link (isc_database_link: url, user, password).
package kd.isc.iscb.platform.core.connector;

import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectionManager {
	public static ConnectionWrapper getConnection(long dblinkId) {
		DynamicObject link = BusinessDataServiceHelper.loadSingle(dblinkId, "isc_database_link");
		if (link == null) {
			throw new IscBizException("数据库连接(" + dblinkId + ")不存在。");
		}
		try {
			return new ConnectionWrapper(DriverManager.getConnection(link.getString("url"), link.getString("user"),
					link.getString("password")));
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** Checks that the data source has a database link, and that the link connects. */
	public static void checkConnection(DynamicObject dataSource) {
		if (dataSource == null) {
			throw new IscBizException("数据源不存在。");
		}
		DynamicObject link = dataSource.getDynamicObject("dblink");
		if (link == null) {
			throw new IscBizException("数据源(" + dataSource.getString("number") + ")未配置数据库连接。");
		}
		getConnection(link.getLong("id")).close();
	}
}
