// Stand-in for the product core's MessageQueueInitiator: the listeners of the subscribers (isc_mq_subscriber) on their servers' connections: an enabled subscriber listens on its mq_server, which must connect.
package kd.isc.iscb.platform.core.dc.mq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A disabled one does not. What a listener receives needs the broker's client, which is not here.
 */
public class MessageQueueInitiator {
	/** The listening subscribers (by number) and their servers. */
	private static final Map<String, Long> LISTENERS = new HashMap<>();

	public static synchronized void disableAllListeners(long serverId) {
		LISTENERS.entrySet().removeIf(e -> {
			if (e.getValue() == serverId) {
				Journal.add("listener", e.getKey() + ": -");
				return true;
			}
			return false;
		});
	}

	public static synchronized void resetListeners(List<Object> subscriberIds) {
		for (Object id : subscriberIds) {
			DynamicObject sub = BusinessDataServiceHelper.loadSingle(id, "isc_mq_subscriber");
			if (sub == null) {
				throw new IscBizException("消息订阅(" + id + ")不存在。");
			}
			if (LISTENERS.remove(sub.getString("number")) != null) {
				Journal.add("listener", sub.getString("number") + ": -");
			}
			if (D.x(sub.get("enable"))) {
				long server = D.l(sub.get("mq_server"));
				if (server == 0) {
					throw new IscBizException("消息订阅(" + sub.getString("number") + ")没有设置消息队列服务器。");
				}
				MessageQueueManager.get(server);
				LISTENERS.put(sub.getString("number"), server);
				Journal.add("listener", sub.getString("number") + ": " + server);
			}
		}
	}
}
