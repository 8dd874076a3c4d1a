// Stand-in for the product core's ProcessRuntime: the runtime of a process instance (isc_sf_proc_inst) as the flow
// model's FlowRuntime (kd.isc.iscb.util.flow.core): its released flow, the variables' values in its context
// (context_tag: variables, sub flows' children, the nodes' states in acts) as DataAreas, an Execution for each node
// the instance has reached, and its state; save() writes the variables' values back.
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.DataArea;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.misc.Json;

public class ProcessRuntime {
	private static final String INST = "isc_sf_proc_inst";

	/** The runtime of a process instance; a failed instance is suspended (it waits to be resumed, jumped or ignored). */
	public static FlowRuntime loadRuntime(long procInstId) {
		DynamicObject inst = load(procInstId);
		Object ref = inst.get("flow");
		Flow flow = ServiceFlowParser.getFlow(D.l(ref == null ? inst.get("flow_id") : ref));
		Map<String, Object> context = context(inst);
		FlowRuntime runtime = new FlowRuntime(procInstId, area(flow, context), ProcessState.Failed.name().equals(inst.getString("state")));
		Map<String, Object> acts = map(context.get("acts"));
		for (NodeImpl node : flow.getNodes()) {
			if (acts.containsKey(node.getId())) {
				runtime.addExecution(new Execution(node.getId(), node));
			}
		}
		return runtime;
	}

	/** Writes the values of the root memory's variables into the instance's context. */
	public static void save(FlowRuntime runtime) {
		DynamicObject inst = load(runtime.getId());
		Map<String, Object> context = context(inst);
		Map<String, Object> variables = map(context.get("variables"));
		for (Variable v : runtime.getFlow().getVariables().values()) {
			variables.put(v.getName(), runtime.getRootMemory().getAt(v));
		}
		context.put("variables", variables);
		String text = Json.toString(context);
		inst.set("context_tag", text);
		inst.set("context_length", text.length());
		SaveServiceHelper.save(new DynamicObject[] { inst });
	}

	private static DynamicObject load(long procInstId) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, INST);
		if (inst == null) {
			throw new IscBizException("流程实例(" + procInstId + ")不存在。");
		}
		return inst;
	}

	private static Map<String, Object> context(DynamicObject inst) {
		Map<String, Object> context = Json.toObject(inst.getString("context_tag"));
		return context == null ? new LinkedHashMap<>() : context;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
	}

	/** The memory of a flow: its variables' values, and the memories of the sub flows it started ("children"). */
	@SuppressWarnings("unchecked")
	private static DataArea area(Flow flow, Map<String, Object> context) {
		DataArea area = new DataArea(flow);
		map(context.get("variables")).forEach(area::set);
		if (context.get("children") instanceof List) {
			for (Object c : (List<Object>) context.get("children")) {
				Map<String, Object> child = map(c);
				area.addChild(area(ServiceFlowParser.getFlow(D.l(child.get("released_id"))), child));
			}
		}
		return area;
	}
}
