// Stand-in for the product core's ServiceFlowReleaser: the released versions of service flows
// (isc_service_flow_r: flow, version, define_json_tag) and the flow's enabled state in the store.
package kd.isc.iscb.platform.core.sf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class ServiceFlowReleaser {
	static final String RELEASED = "isc_service_flow_r";

	/** The released define (nodes, links, variables, resources, flow_id) of a released version. */
	public static Map<String, Object> getDiagramJson(long releasedId) {
		DynamicObject released = BusinessDataServiceHelper.loadSingle(releasedId, RELEASED);
		if (released == null) {
			throw new IscBizException("服务流程发布版本(" + releasedId + ")不存在。");
		}
		Map<String, Object> define = Json.toObject(released.getString("define_json_tag"));
		if (define == null) {
			throw new IscBizException("服务流程发布版本(" + releasedId + ")没有流程定义。");
		}
		if (define.get("flow_id") == null) {
			define.put("flow_id", D.l(released.get("flow")));
		}
		return define;
	}

	/** Disables the flow: no new process starts from any of its released versions. */
	public static void disableDefine(long flowId) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
		if (flow == null) {
			throw new IscBizException("服务流程(" + flowId + ")不存在。");
		}
		flow.set("enable", "0");
		SaveServiceHelper.save(new DynamicObject[] { flow });
	}
}
