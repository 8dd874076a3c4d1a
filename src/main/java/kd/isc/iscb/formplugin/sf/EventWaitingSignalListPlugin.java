/*
 * Hooks the waiting-signal list's delete operation so the process behind the signal is terminated
 * before its row is removed. Deleting is limited to one selected row at a time. The signal's "sp"
 * field gives the process instance id, which is passed to ServiceFlowEngine.terminate.
 */
package kd.isc.iscb.formplugin.sf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class EventWaitingSignalListPlugin extends AbstractListPlugin implements Const {

	private static final Log LOG = LogFactory.getLog(EventWaitingSignalListPlugin.class);

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		ListSelectedRowCollection collection = args.getListSelectedData();
		if ("delete".equals(operateKey)) {
			// Selecting more than one row cancels the whole delete, so nothing is terminated.
			if (collection.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("只能删除一条。", "EventWaitingSignalListPlugin_0",
						"isc-iscb-platform-formplugin"));
				args.setCancel(true);
				return;
			}
			for (ListSelectedRow row : collection) {
				long signalId = D.l(row.getPrimaryKeyValue());
				QFilter qFilter = new QFilter("id", "=", signalId);
				DynamicObject sig = QueryServiceHelper.queryOne("isc_sf_waiting_signal", "sp", new QFilter[] { qFilter });
				// "sp" holds the id of the process instance that is waiting on this signal.
				long procId = sig.getLong("sp");
				try {
					ServiceFlowEngine.terminate(procId);
				} catch (Exception e) {
					LOG.warn("流程撤销失败:", StringUtil.getCascadeMessage(e));
				}
			}
		}
	}
}
