// Stand-in for the product core's SfRuntimeUtil: the runtime of the process instance a page shows (param proc_inst_id),
// and the change of one of its variables, through the service flow engine's ProcessRuntime (loadRuntime, save).
package kd.isc.iscb.platform.core.util;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public class SfRuntimeUtil {
	private SfRuntimeUtil() {
	}

	public static FlowRuntime getFlowRuntime(IFormView view) {
		long id = D.l(view.getFormShowParameter().getCustomParam("proc_inst_id"));
		if (id == 0) {
			throw new IscBizException("未指定流程实例。");
		}
		return ProcessRuntime.loadRuntime(id);
	}

	/**
	 * Sets a variable of a process instance and saves its runtime; the instance must be unchanged since the time the
	 * user saw (its modified_time), and is marked modified by the context's user.
	 */
	public static void updateVar(long procInstId, String varName, Object value, RequestContext rc, Timestamp lastUpdateTime) {
		DynamicObject inst = load(procInstId);
		Timestamp modified = D.t(inst.get("modified_time"));
		if (lastUpdateTime != null && modified != null && modified.getTime() != lastUpdateTime.getTime()) {
			throw new IscBizException("流程实例已被修改，请重新打开后再修改变量。");
		}
		FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
		runtime.set(varName, value);
		ProcessRuntime.save(runtime);
		inst = load(procInstId); // as saved with the new context
		inst.set("modified_time", new Timestamp(Math.max(System.currentTimeMillis(), modified == null ? 0 : modified.getTime() + 1)));
		inst.set("modifier", rc.getCurrUserId());
		SaveServiceHelper.save(new DynamicObject[] { inst });
	}

	private static DynamicObject load(long procInstId) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst");
		if (inst == null) {
			throw new IscBizException(String.format("流程实例（%s）不存在。", procInstId));
		}
		return inst;
	}
}
