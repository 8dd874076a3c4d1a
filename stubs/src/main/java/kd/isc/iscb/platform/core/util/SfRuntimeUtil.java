// Stand-in for the product core's SfRuntimeUtil: the runtime of the process instance a page shows (param proc_inst_id),
// and the change of one of its variables. The runtime is the service flow engine's (ProcessRuntime.loadRuntime, a
// FlowRuntime); it is reached by name, the engine being another part of the core.
package kd.isc.iscb.platform.core.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class SfRuntimeUtil {
	private static final String PROCESS_RUNTIME = "kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime";

	private SfRuntimeUtil() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getFlowRuntime(IFormView view) {
		long id = D.l(view.getFormShowParameter().getCustomParam("proc_inst_id"));
		if (id == 0) {
			throw new IscBizException("未指定流程实例。");
		}
		return (T) invoke(engine(), null, "loadRuntime", id);
	}

	/**
	 * Sets a variable of a process instance and saves its runtime; the instance must be unchanged since the time the
	 * user saw (its modified_time), and is marked modified by the context's user.
	 */
	public static void updateVar(long procInstId, String varName, Object value, RequestContext rc, Timestamp lastUpdateTime) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst");
		if (inst == null) {
			throw new IscBizException(String.format("流程实例（%s）不存在。", procInstId));
		}
		Timestamp modified = D.t(inst.get("modified_time"));
		if (lastUpdateTime != null && modified != null && modified.getTime() != lastUpdateTime.getTime()) {
			throw new IscBizException("流程实例已被修改，请重新打开后再修改变量。");
		}
		Object runtime = invoke(engine(), null, "loadRuntime", procInstId);
		invoke(runtime.getClass(), runtime, "set", varName, value);
		invoke(engine(), null, "save", runtime);
		inst.set("modified_time", new Timestamp(Math.max(System.currentTimeMillis(), modified == null ? 0 : modified.getTime() + 1)));
		inst.set("modifier", rc.getCurrUserId());
		SaveServiceHelper.save(new DynamicObject[] { inst });
	}

	private static Class<?> engine() {
		try {
			return Class.forName(PROCESS_RUNTIME);
		} catch (ClassNotFoundException e) {
			throw new IscBizException("服务流程引擎不可用：" + e.getMessage(), e);
		}
	}

	/** Calls the public method of the name with as many parameters as given (static when target is null). */
	private static Object invoke(Class<?> type, Object target, String name, Object... args) {
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length && (target != null || Modifier.isStatic(m.getModifiers()))) {
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof RuntimeException ? (RuntimeException) cause : new IscBizException(cause);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					throw new IscBizException(e.getMessage(), e);
				}
			}
		}
		throw new IscBizException(String.format("服务流程引擎不支持此操作（%1$s.%2$s）。", type.getSimpleName(), name));
	}
}
