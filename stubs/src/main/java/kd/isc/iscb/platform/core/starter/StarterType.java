// Stand-in for the product core's StarterType: the services that a message from a queue starts (the function of
// an isc_mq_starter_log row), each with the starter that starts its service again from the message.
package kd.isc.iscb.platform.core.starter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public enum StarterType {
	/** Starts a service flow: the message names the flow ("flow": id or number) and carries its "data". */
	SERVICE_FLOW((messageId, message, context) -> {
		Object flow = message.get("flow");
		if (D.s(flow) == null) {
			throw new IscBizException("消息(" + messageId + ")没有指明服务流程(flow)。");
		}
		DynamicObject row = BusinessDataServiceHelper.loadSingle("isc_service_flow", "id",
				new QFilter[] { new QFilter("number", "=", D.s(flow)) });
		long flowId = row != null ? D.l(row.getPkValue()) : D.l(flow);
		ServiceFlowEngine.start(flowId, message.containsKey("data") ? message.get("data") : message);
	});

	/** Starts the service of a message again. */
	public interface Starter {
		void startService(String messageId, Map<String, Object> message, Map<String, Object> context);
	}

	private final Starter starter;

	StarterType(Starter starter) {
		this.starter = starter;
	}

	public Starter getStarter() {
		return starter;
	}
}
