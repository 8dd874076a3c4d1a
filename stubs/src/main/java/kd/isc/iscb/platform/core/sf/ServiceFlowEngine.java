// Stand-in for the product core's ServiceFlowEngine: starts process instances (isc_sf_proc_inst) of a released
// flow and walks its diagram: start nodes, links (conditions evaluated by the JavaScript engine), end nodes.
// Any other node needs the real engine: the instance fails there. A failed instance waits: it is resumed (its failed
// nodes run again), its failed nodes are ignored (the walk goes on past them) or left by a jump to other nodes, or
// it is terminated. The nodes' states (acts) and the links passed (trans) are kept in its context_tag; logs go to
// isc_sf_proc_log.
package kd.isc.iscb.platform.core.sf;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

	/** Runs the failed nodes of a failed instance again. */
	public static void resume(long procInstId) {
		DynamicObject inst = failed(procInstId);
		Map<String, Object> define = ServiceFlowReleaser.getDiagramJson(D.l(inst.get("flow")));
		Map<String, Object> context = context(inst);
		List<String> failedActs = new ArrayList<>();
		map(context.get("acts")).forEach((id, act) -> {
			if (ProcessState.Failed.name().equals(D.s(map(act).get("state")))) {
				failedActs.add(id);
			}
		});
		restart(inst, "流程已重试。");
		for (String id : failedActs) {
			if (!running(inst)) {
				break;
			}
			run(inst, define, node(define, id), context, false);
		}
	}

	/** Ignores failed nodes of a failed instance: each is passed over, and the walk goes on from its links. */
	public static void ignore(long procInstId, List<String> actIds) {
		DynamicObject inst = failed(procInstId);
		Map<String, Object> define = ServiceFlowReleaser.getDiagramJson(D.l(inst.get("flow")));
		Map<String, Object> context = context(inst);
		for (String id : actIds) {
			failedAct(context, id).put("state", "ignored");
		}
		restart(inst, "已忽略失败节点" + actIds + "。");
		for (String id : actIds) {
			if (!running(inst)) {
				break;
			}
			run(inst, define, node(define, id), context, true);
		}
	}

	/** Leaves failed nodes of a failed instance for other nodes (failed node id -> node ids), which run next. */
	public static void jump(long procInstId, List<Map<String, List<String>>> jumps) {
		DynamicObject inst = failed(procInstId);
		Map<String, Object> define = ServiceFlowReleaser.getDiagramJson(D.l(inst.get("flow")));
		Map<String, Object> context = context(inst);
		List<Map<String, Object>> targets = new ArrayList<>();
		for (Map<String, List<String>> jump : jumps) {
			for (Map.Entry<String, List<String>> e : jump.entrySet()) {
				failedAct(context, e.getKey()).put("state", "jumped");
				for (String target : e.getValue()) {
					targets.add(node(define, target));
				}
			}
		}
		restart(inst, "已从失败节点跳转：" + jumps + "。");
		for (Map<String, Object> target : targets) {
			if (!running(inst)) {
				break;
			}
			run(inst, define, target, context, false);
		}
	}

	/** Whether the instance still runs: a branch that ended or failed it ends the walk. */
	private static boolean running(DynamicObject inst) {
		return ProcessState.Running.name().equals(inst.getString("state"));
	}

	private static DynamicObject failed(long procInstId) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, INST);
		if (inst == null) {
			throw new IscBizException("流程实例(" + procInstId + ")不存在。");
		}
		if (!ProcessState.Failed.name().equals(inst.getString("state"))) {
			throw new IscBizException("流程实例(" + inst.getString("number") + ")的状态为" + inst.getString("state") + "，只有失败的流程实例可以处理。");
		}
		return inst;
	}

	private static Map<String, Object> failedAct(Map<String, Object> context, String actId) {
		Map<String, Object> act = map(map(context.get("acts")).get(actId));
		if (!ProcessState.Failed.name().equals(D.s(act.get("state")))) {
			throw new IscBizException("节点(" + actId + ")不是失败的节点。");
		}
		return act;
	}

	/** The instance runs again, handled by the current user. */
	private static void restart(DynamicObject inst, String message) {
		inst.set("state", ProcessState.Running.name());
		inst.set("modifier", D.l(RequestContext.get().getUserId()));
		inst.set("error_msg", null);
		log(D.l(inst.getPkValue()), "info", message);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> node(Map<String, Object> define, String id) {
		Object node = map(define.get("nodes")).get(id);
		if (node == null) {
			throw new IscBizException("流程中没有节点(" + id + ")。");
		}
		return (Map<String, Object>) node;
	}

	private static Map<String, Object> context(DynamicObject inst) {
		Map<String, Object> context = Json.toObject(inst.getString("context_tag"));
		context = context == null ? new LinkedHashMap<>() : context;
		for (String key : new String[] { "variables", "acts", "trans" }) {
			context.put(key, map(context.get(key)));
		}
		return context;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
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
		run(inst, define, start, context, false);
		return inst;
	}

	/** Walks the diagram from a node; a node passed (ignored) is not run: the walk goes on from its links. */
	@SuppressWarnings("unchecked")
	private static void run(DynamicObject inst, Map<String, Object> define, Map<String, Object> node, Map<String, Object> context, boolean pass) {
		Map<String, Object> acts = (Map<String, Object>) context.get("acts");
		Map<String, Object> trans = (Map<String, Object>) context.get("trans");
		Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
		long id = D.l(inst.getPkValue());
		for (int step = 0; step < MAX_STEPS; step++) {
			String type = D.s(node.get("type"));
			String title = D.s(node.get("title")) + "(" + node.get("id") + ")";
			boolean passed = pass && step == 0;
			Map<String, Object> act = passed ? (Map<String, Object>) acts.get(D.s(node.get("id"))) : new LinkedHashMap<>();
			acts.put(D.s(node.get("id")), act);
			if (!passed && ("End".equals(type) || "EndTermination".equals(type))) {
				act.put("state", "complete");
				save(inst, context);
				finish(inst, "End".equals(type) ? ProcessState.Complete : ProcessState.Terminated, null);
				log(id, "info", "流程结束于节点" + title + "。");
				return;
			}
			String error = null;
			Map<String, Object> link = null;
			// In this stub, a node that is neither an end nor a starter is never executed: unless
			// it is being passed over, it fails the instance with this message, whereas the
			// product's service flow engine runs such nodes.
			if (!passed && (type == null || !type.endsWith("Starter"))) {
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
			if (!passed) {
				act.put("state", "complete");
			}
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
