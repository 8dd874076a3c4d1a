/*
 * Backs the list of data-comparison executions. Before a "cancel" operation, it checks the stored
 * state of each selected execution and blocks the whole operation unless every state is "R" or
 * "C". After a "show_det" operation, it opens the detail list filtered to the single selected
 * execution. After a successful "cancel", it sends a cancel signal for each accepted execution id.
 */
package kd.isc.iscb.formplugin.comp;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;

public class DataCompExecutionListPlugin extends AbstractListPlugin {

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 查看列表插件
		Object source = args.getSource();
		// Only operations whose source is a Donothing are checked, so the state check applies just
		// to the "cancel" key carried by that type.
		if(source instanceof Donothing){
			String operateKey = ((Donothing)source).getOperateKey();
			if("cancel".equals(operateKey)) {
				// 只有状态为 R 或 C 的任务可以撤销，已经执行完成的不能撤销
				Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
				for(Object id : ids) {
					// One query is made per selected id, each reading only the state field of that
					// execution.
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("isc_data_comp_exe", "state", new QFilter[] {new QFilter("id", "=", id)});
					String state = dynamicObject.getString("state");
					// The first execution in any other state cancels the whole operation, so no
					// selected execution is cancelled, even ones still in "R" or "C".
					if(!"R".equals(state) && !"C".equals(state)) {
						this.getView().showTipNotification(ResManager.loadKDString("有任务已执行完成，不能撤销。", "DataCompExecutionListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}
		}
	}

    @Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {

		super.afterDoOperation(args);
		// 查看列表插件
		String operationKey = args.getOperateKey();

		if (operationKey.equalsIgnoreCase("show_det")) {
			List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
			// Exactly one accepted id is required. Two or more ids, or none, only show a message.
			if (successPkIds.size() == 1) {
				Object id = successPkIds.get(0);
				// Detail rows refer to their execution by the string form of its id, which is why
				// the filter value is converted with D.s.
				QFilter filter = new QFilter("data_comp_exe", "=", D.s(id));
				FormOpener.openBillList(this, "isc_data_comp_exe_det", Collections.<QFilter>singletonList(filter));
			} else if (successPkIds.size() > 1) {
				this.getView().showMessage(ResManager.loadKDString("只能选择一行。", "DataCompExecutionListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			} else {
				this.getView().showMessage(ResManager.loadKDString("必须选择一行。", "DataCompExecutionListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			}

		} else if(operationKey.equalsIgnoreCase("cancel")) {
			List<Object> ids = args.getOperationResult().getSuccessPkIds();
			if(ids != null && !ids.isEmpty()) {
				for(Object id : ids) {
					// The signal is keyed by the id's string form, and one signal is sent per
					// execution the operation accepted.
					SignalManager.sendCancelSignal(id.toString());
				}
			}else {
				this.getView().showMessage(ResManager.loadKDString("必须选择一行！", "DataCompExecutionListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}
}
