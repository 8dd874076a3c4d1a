// Stand-in for the product core's ApiRounter: which APIs a message queue calls (the enabled isc_call_api_by_mq rows by their message_queue), cached until cleared.
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class ApiRounter {
	private static Map<Long, List<Object>> routes;

	public static synchronized void clearCache() {
		routes = null;
	}

	/** The ids of the enabled API calls of a message queue. */
	static synchronized List<Object> getApis(long queueId) {
		if (routes == null) {
			routes = new HashMap<>();
			for (DynamicObject a : BusinessDataServiceHelper.load("isc_call_api_by_mq", "id,message_queue",
					new QFilter[] { new QFilter("enable", "=", "1") })) {
				long queue = D.l(a.get("message_queue"));
				if (queue != 0) {
					routes.computeIfAbsent(queue, k -> new ArrayList<>()).add(a.getPkValue());
				}
			}
		}
		return routes.getOrDefault(queueId, new ArrayList<>());
	}
}
