/*
 * After a successful "retry" operation on a list row, reloads that MQ starter log entry and
 * re-runs its starter service with the stored message id and tag, then notifies and refreshes the
 * list.
 */
package kd.isc.iscb.formplugin.log;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.starter.StarterType;

public class MqStarterLogListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		try {
			Object id = null;
			// A null operation result counts as failure, so nothing is retried.
			boolean success = args.getOperationResult() != null && args.getOperationResult().isSuccess();
			// The selected id is only looked up once the operation succeeded and is a retry.
			if (success && "retry".equals(key) && (id = FormOpener.getSelectedId(this, args)) != null) {
				DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "isc_mq_starter_log");
				// An unknown function name makes valueOf throw, which the catch below shows as an
				// error.
				StarterType starter = StarterType.valueOf(log.getString("function"));
				starter.getStarter().startService(log.getString("messageid"), JSON.parseObject(log.getString("message_tag")), null);
				getView().showSuccessNotification(ResManager.loadKDString("重试完成。", "MqStarterLogListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				// Refreshing reloads the list after the retry.
				getView().invokeOperation("refresh");
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}
}
