// Stand-in for the product core's ConnectionConfig: the configuration of a database link (its isc_database_link row).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConnectionConfig {
	public static DynamicObject getConfig(Object dblinkId) {
		return BusinessDataServiceHelper.loadSingle(dblinkId, "isc_database_link");
	}

	/** A password field holds nothing: no text, or only blanks. */
	public static boolean isEmptyPassword(String password) {
		return password == null || password.trim().isEmpty();
	}
}
