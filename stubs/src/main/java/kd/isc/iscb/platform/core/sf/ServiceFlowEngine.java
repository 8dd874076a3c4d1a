// Stand-in for the product core's ServiceFlowEngine: starts process instances (isc_sf_proc_inst) of a released
// flow and walks its diagram: start nodes, links (conditions evaluated by the JavaScript engine), end nodes.
// Any other node needs the real engine: the instance fails there. Logs go to isc_sf_proc_log.
package kd.isc.iscb.platform.core.sf;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class ServiceFlowEngine {
	public static final String INST = "isc_sf_proc_inst";
	private static final int MAX_STEPS = 10000;

	/** Ends a process instance that has not ended yet. */
	public static void terminate(long procInstId) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, INST);
		if (inst == null) {
			throw new IscBizException("流程实例(" + procInstId + ")不存在。");
		}
		String state = inst.getString("state");
		if (ProcessState.Complete.name().equals(state) || ProcessState.Terminated.name().equals(state)) {
			throw new IscBizException("流程实例(" + inst.getString("number") + ")已结束，不能撤销。");
		}
		finish(inst, ProcessState.Terminated, null);
		log(procInstId, "info", "流程已撤销。");
	}

	/**
	 * Starts the newest released version of an enabled service flow: the start node's variable
	 * (variables_value) gets the data; returns the process instance.
	 */
	public static DynamicObject start(long flowId, Object data) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
		if (flow == null) {
			throw new IscBizException("服务流程(" + flowId + ")不存在。");
		}
		if (!D.x(flow.get("enable"))) {
			throw new IscBizException("服务流程(" + flow.getString("number") + ")未启用。");
		}
		long releasedId = ServiceFlowParser.findReleasedFlowId(flowId);
		Map<String, Object> define = ServiceFlowReleaser.getDiagramJson(releasedId);
		Map<String, Object> variables = new LinkedHashMap<>();
		for (Map<String, Object> v : ServiceFlowParser.list(define.get("variables"))) {
			variables.put(D.s(v.get("name")), v.get("init_value"));
		}
		Map<String, Object> start = startNode(define);
		String var = D.s(start.get("variables_value"));
		if (var != null) {
			variables.put(var, data);
		}
		DynamicObject inst = BusinessDataServiceHelper.newDynamicObject(INST);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		inst.set("flow", releasedId);
		inst.set("state", ProcessState.Running.name());
		inst.set("creator", D.l(RequestContext.get().getUserId()));
		inst.set("created_time", now);
		inst.set("start_time", now);
		SaveServiceHelper.save(new DynamicObject[] { inst });
		inst.set("number", flow.getString("number") + "_" + inst.getPkValue());
		Map<String, Object> context = new LinkedHashMap<>();
		context.put("variables", variables);
		context.put("acts", new LinkedHashMap<>());
		context.put("trans", new LinkedHashMap<>());
		log(D.l(inst.getPkValue()), "info", "流程已启动。");
		run(inst, define, start, context);
		return inst;
	}

	@SuppressWarnings("unchecked")
	private static void run(DynamicObject inst, Map<String, Object> define, Map<String, Object> node, Map<String, Object> context) {
		Map<String, Object> acts = (Map<String, Object>) context.get("acts");
		Map<String, Object> trans = (Map<String, Object>) context.get("trans");
		Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
		long id = D.l(inst.getPkValue());
		for (int step = 0; step < MAX_STEPS; step++) {
			String type = D.s(node.get("type"));
			String title = D.s(node.get("title")) + "(" + node.get("id") + ")";
			Map<String, Object> act = new LinkedHashMap<>();
			acts.put(D.s(node.get("id")), act);
			if ("End".equals(type) || "EndTermination".equals(type)) {
				act.put("state", "complete");
				save(inst, context);
				finish(inst, "End".equals(type) ? ProcessState.Complete : ProcessState.Terminated, null);
				log(id, "info", "流程结束于节点" + title + "。");
				return;
			}
			String error = null;
			Map<String, Object> link = null;
			if (type == null || !type.endsWith("Starter")) {
				error = "节点" + title + "的类型(" + type + ")需要服务流程引擎执行。";
			} else {
				try {
					link = next(define, D.s(node.get("id")), (Map<String, Object>) context.get("variables"));
					if (link == null) {
						error = "节点" + title + "没有满足条件的后续连线。";
					}
				} catch (ScriptException e) {
					error = "节点" + title + "的连线条件出错：" + StringUtil.getCascadeMessage(e);
				}
			}
			if (error != null) {
				act.put("state", ProcessState.Failed.name());
				fail(inst, context, error);
				return;
			}
			act.put("state", "complete");
			trans.put(D.s(link.get("id")), true);
			Map<String, Object> target = (Map<String, Object>) nodes.get(D.s(link.get("target")));
			if (target == null) {
				fail(inst, context, "连线(" + link.get("id") + ")的目标节点不存在。");
				return;
			}
			node = target;
		}
		fail(inst, context, "流程实例执行步数超过" + MAX_STEPS + "。");
	}

	private static void fail(DynamicObject inst, Map<String, Object> context, String error) {
		save(inst, context);
		finish(inst, ProcessState.Failed, error);
		log(D.l(inst.getPkValue()), "error", error);
	}

	/** The first outgoing normal link whose condition holds (a link without condition always holds). */
	private static Map<String, Object> next(Map<String, Object> define, String nodeId, Map<String, Object> variables) throws ScriptException {
		Map<String, Object> otherwise = null;
		for (Map<String, Object> link : ServiceFlowParser.list(define.get("links"))) {
			String type = D.s(link.get("type"));
			if (!nodeId.equals(D.s(link.get("source"))) || type != null && !"NormalTransition".equals(type)) {
				continue;
			}
			String condition = D.s(link.get("condition"));
			if (condition == null) {
				otherwise = otherwise == null ? link : otherwise;
			} else if (D.x(eval(condition, variables))) {
				return link;
			}
		}
		return otherwise;
	}

	private static Object eval(String script, Map<String, Object> variables) throws ScriptException {
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
		Bindings bindings = engine.createBindings();
		bindings.putAll(variables);
		return engine.eval(script, bindings);
	}

	static Map<String, Object> startNode(Map<String, Object> define) {
		for (Map<String, Object> node : ServiceFlowParser.list(define.get("nodes"))) {
			String type = D.s(node.get("type"));
			if (type != null && type.endsWith("Starter")) {
				return node;
			}
		}
		throw new IscBizException("服务流程定义没有开始节点。");
	}

	private static void save(DynamicObject inst, Map<String, Object> context) {
		String text = Json.toString(context);
		inst.set("context_tag", text);
		inst.set("context_length", text.length());
	}

	private static void finish(DynamicObject inst, ProcessState state, String error) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		inst.set("state", state.name());
		if (state != ProcessState.Failed) {
			inst.set("end_time", now);
		}
		inst.set("error_msg", error);
		inst.set("modified_time", now);
		SaveServiceHelper.save(new DynamicObject[] { inst });
	}

	static void log(long procInstId, String level, String message) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
		log.set("proc_inst", procInstId);
		log.set("level", level);
		log.set("message", message);
		log.set("created_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
}
