// Stand-in for the product core's ProcessRuntime: the runtime of a process instance (isc_sf_proc_inst), read from
// the store: its released flow, the variables' values in its context (context_tag) and its state. The runtime and
// its memories are the flow model's FlowRuntime and DataArea (kd.isc.iscb.util.flow.core), reached through UtilTypes.
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.UtilTypes;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class ProcessRuntime {
	private static final String MODEL = "kd.isc.iscb.util.flow.core.";

	/** The runtime (a kd.isc.iscb.util.flow.core.FlowRuntime) of a process instance. */
	public static <T> T loadRuntime(long procInstId) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst");
		if (inst == null) {
			throw new IscBizException("流程实例(" + procInstId + ")不存在。");
		}
		Object ref = inst.get("flow");
		Object flow = ServiceFlowParser.getFlow(D.l(ref == null ? inst.get("flow_id") : ref));
		Map<String, Object> context = Json.toObject(inst.getString("context_tag"));
		Object root = area(flow, context == null ? new LinkedHashMap<>() : context);
		String state = inst.getString("state");
		String number = inst.getString("number");
		Map<String, Function<Object[], Object>> methods = new HashMap<>();
		methods.put("getId", a -> procInstId);
		methods.put("getFlow", a -> flow);
		methods.put("getRootMemory", a -> root);
		// a failed instance waits to be resumed, jumped or ignored
		methods.put("isSuspended", a -> ProcessState.Failed.name().equals(state));
		methods.put("getExecution", a -> {
			throw new IscBizException("流程实例(" + number + ")的节点(" + a[0] + ")的执行状态需要服务流程引擎。");
		});
		return UtilTypes.implement(MODEL + "FlowRuntime", methods);
	}

	/** The memory of a flow: its variables' values, and the memories of the sub flows it started ("children"). */
	@SuppressWarnings("unchecked")
	private static Object area(Object flow, Map<String, Object> context) {
		Object values = context.get("variables");
		Map<String, Object> variables = values instanceof Map ? (Map<String, Object>) values : new LinkedHashMap<>();
		List<Object> children = new ArrayList<>();
		if (context.get("children") instanceof List) {
			for (Object c : (List<Object>) context.get("children")) {
				Map<String, Object> child = (Map<String, Object>) c;
				children.add(area(ServiceFlowParser.getFlow(D.l(child.get("released_id"))), child));
			}
		}
		Map<String, Function<Object[], Object>> methods = new HashMap<>();
		methods.put("getFlow", a -> flow);
		methods.put("getChildren", a -> children);
		methods.put("getAt", a -> variables.get(D.s(UtilTypes.call(a[0], MODEL + "Variable", "getName"))));
		return UtilTypes.implement(MODEL + "DataArea", methods);
	}
}
