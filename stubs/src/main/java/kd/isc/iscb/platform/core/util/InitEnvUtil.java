// Stand-in for the product core's InitEnvUtil: what the set-up of a remote system's environment is given: the items
// asked for (a sum of flags), the link, its type and the name of this hub in that system.
package kd.isc.iscb.platform.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.except.IscBizException;

public class InitEnvUtil {
	private InitEnvUtil() {
	}

	public static Map<String, Object> prepareInitData(ConnectionWrapper cn, int initType) {
		DynamicObject link = cn.getConfig();
		if (link == null) {
			throw new IscBizException("连接没有连接配置。");
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("init_type", initType);
		data.put("dblink", link.getPkValue());
		data.put("database_type", link.get("database_type") instanceof DynamicObject
				? ((DynamicObject) link.get("database_type")).getString("number") : link.getString("database_type"));
		data.put("isc_hub", ConnectorUtil.getIscHub(link));
		return data;
	}
}
