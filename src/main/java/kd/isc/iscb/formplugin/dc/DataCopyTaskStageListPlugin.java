/*
 * Backs the task stage list. show_logs opens the execution list for the selected stages, cancel
 * sends a cancel signal for each record the operation processed successfully, and a hyperlink
 * click opens the executions of the clicked row instead of the default action.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;

public class DataCopyTaskStageListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String op = e.getOperateKey();
		if ("show_logs".equals(op)) {
			showLog(e);
		} else if ("cancel".equals(op)) {
			cancel(e);
		}
	}

	private void cancel(AfterDoOperationEventArgs e) {
		// Only successfully processed keys are signalled, each converted to a string.
		List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
		for (Object successPkId : successPkIds) {
			SignalManager.sendCancelSignal(D.s(successPkId));
		}
	}

	private void showLog(AfterDoOperationEventArgs e) {
		FormOpener.showList(this, "isc_data_copy_execution", "taskstage", e);
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling the event suppresses the list's default hyperlink handling.
		args.setCancel(true);
		ListSelectedRow selectedRowInfo = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
		Object id = selectedRowInfo.getPrimaryKeyValue();
		FormOpener.showList(this, "isc_data_copy_execution", "taskstage", id);
	}

}
