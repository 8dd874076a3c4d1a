/*
 * After the reconsume operation, consumes again the received-data rows that passed the operation,
 * running MQUtil.reconsume inside TraceStack.trace with Caller.Front, then tells the user to
 * refresh later. Exceptions are caught and shown as an error; other operate keys do nothing.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * MQ消息接收数据列表插件
 *
 */
public class MqReceivedDataListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			String operateKey = args.getOperateKey();
			if ("reconsume".equals(operateKey)) {
				// Final so the anonymous TraceTask can capture the id list.
				final List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
				TraceStack.trace(Caller.Front, new TraceTask() {
					@Override
					public void run() {
						MQUtil.reconsume(pkIds);
					}
				});
				getView().showSuccessNotification(ResManager.loadKDString("重做成功，请稍后刷新查看变化数据。",
						"MqReceivedDataListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}
}
