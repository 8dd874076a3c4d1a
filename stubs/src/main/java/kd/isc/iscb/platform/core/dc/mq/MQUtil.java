// Stand-in for the product core's MQUtil: messages sent again or consumed again.
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * A received message (isc_mq_data_received) is consumed again by what its queue routes to: each data copy trigger
 * runs an execution with the message as its "$message" param; calling an API needs the API centre. The message's
 * state (S or F) and error are written back. Sending again (isc_mq_data_published) connects to the publisher's server
 * but needs the broker's client, which is not here.
 */
public class MQUtil {
	public static void republish(List<Object> pks) {
		for (Object pk : pks) {
			DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, "isc_mq_data_published");
			DynamicObject publisher = MetaTable.ref(data, "message_queue", "isc_mq_publisher");
			DynamicObject server = MetaTable.ref(publisher, "mq_server", "isc_mq_server");
			if (server == null) {
				throw new IscBizException("消息(" + pk + ")没有消息队列服务器。");
			}
			MessageQueueManager.get(D.l(server.getPkValue()));
			throw new IscBizException("向消息队列服务(" + server.getString("number") + ")发送消息需要" + server.getString("type") + "的客户端。");
		}
	}

	public static void reconsume(List<Object> pks) {
		for (Object pk : pks) {
			DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, "isc_mq_data_received");
			if (data == null) {
				throw new IscBizException("消息(" + pk + ")不存在。");
			}
			long queue = D.l(data.get("message_queue"));
			List<Object> triggers = TriggerRouter.getTriggers(queue);
			List<String> errors = new ArrayList<>();
			if (!ApiRounter.getApis(queue).isEmpty()) {
				errors.add("调用API需要集成API中心。");
			}
			if (triggers.isEmpty() && errors.isEmpty()) {
				errors.add("没有订阅该消息的启动方案。");
			}
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("$message", data.get("message_tag"));
			for (Object id : triggers) {
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
				DynamicObject exe = DataCopyTask.create(trigger, params, DataCopyTask.InitType.MANUAL);
				if (exe == null) {
					errors.add(trigger.getString("number") + ": 启动方案正在执行。");
					continue;
				}
				DataCopyTask.start(exe);
				DynamicObject ended = BusinessDataServiceHelper.loadSingle(exe.getPkValue(), "isc_data_copy_execution");
				if (!"S".equals(ended.getString("state"))) {
					errors.add(ended.getString("number") + ": " + D.s(ended.get("log")));
				}
			}
			data.set("state", errors.isEmpty() ? "S" : "F");
			data.set("error", errors.isEmpty() ? null : StringUtil.join(errors, "\n"));
			data.set("modifytime", new Timestamp(System.currentTimeMillis()));
			SaveServiceHelper.save(new DynamicObject[] { data });
		}
	}
}
