/*
 * Runs manual actions on a service flow process instance: resume, terminate, ignore failed
 * activities, or jump from them. Each engine call is handed to trace, which wraps it in a
 * TraceTask and runs it through TraceStack under the Front caller.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 流程实例的人工处理：重试、撤销、忽略失败节点、从失败节点跳转，
 * 由服务流程引擎执行，并记在用户从前台发起的业务追踪中。
 */
public class ProcessTraceUtil {
	private ProcessTraceUtil() {
	}

	/**
	 * 重试失败的流程实例：从失败的节点重新执行
	 */
	public static void resume(long procInstId) {
		trace(() -> ServiceFlowEngine.resume(procInstId));
	}

	/**
	 * 撤销（终止）未结束的流程实例
	 */
	public static void terminate(long procInstId) {
		trace(() -> ServiceFlowEngine.terminate(procInstId));
	}

	/**
	 * 忽略流程实例中失败的节点（活动id），从这些节点之后继续执行
	 */
	public static void ignore(long procInstId, List<String> actIds) {
		trace(() -> ServiceFlowEngine.ignore(procInstId, actIds));
	}

	/**
	 * 从失败的节点跳转：每项为 失败活动id → 要跳转到的节点id，从这些节点继续执行
	 */
	public static void jump(long procInstId, List<Map<String, List<String>>> jumps) {
		trace(() -> ServiceFlowEngine.jump(procInstId, jumps));
	}

	private static void trace(Runnable action) {
		// The Runnable is adapted into a TraceTask, so each engine call runs inside
		// TraceStack.trace rather than directly.
		TraceStack.trace(Caller.Front, new TraceTask() {
			@Override
			public void run() {
				action.run();
			}
		});
	}
}
