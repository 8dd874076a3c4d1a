// Stand-in for the product core's TriggerRouter: which data copy triggers a subscribed message queue starts (the enabled isc_data_copy_trigger rows by their subscriber_queue), cached until cleared.
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class TriggerRouter {
	private static Map<Long, List<Object>> routes;

	public static synchronized void clearCache() {
		routes = null;
	}

	/** The ids of the enabled triggers of a subscriber queue. */
	static synchronized List<Object> getTriggers(long queueId) {
		if (routes == null) {
			routes = new HashMap<>();
			for (DynamicObject t : BusinessDataServiceHelper.load("isc_data_copy_trigger", "id,subscriber_queue",
					new QFilter[] { new QFilter("enable", "=", "1") })) {
				long queue = D.l(t.get("subscriber_queue"));
				if (queue != 0) {
					routes.computeIfAbsent(queue, k -> new ArrayList<>()).add(t.getPkValue());
				}
			}
		}
		return routes.getOrDefault(queueId, new ArrayList<>());
	}
}
