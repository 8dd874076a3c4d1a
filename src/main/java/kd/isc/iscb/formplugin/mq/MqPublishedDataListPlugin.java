/*
 * After the resend operation, republishes the rows that passed the operation through MQUtil and
 * tells the user to refresh later to see the results. Any exception, including one from
 * republishing, is caught and shown as an error instead of propagating; other operate keys are
 * ignored.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;

/**
 * MQ消息发布数据列表插件
 *
 */
public class MqPublishedDataListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			String operateKey = args.getOperateKey();
			if ("resend".equals(operateKey)) {
				List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
				MQUtil.republish(pkIds);
				getView().showSuccessNotification(ResManager.loadKDString("重发成功！请稍后刷新查看变化数据",
						"MqPublishedDataListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}
}
