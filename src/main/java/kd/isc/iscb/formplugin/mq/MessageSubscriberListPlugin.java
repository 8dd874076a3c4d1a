/*
 * Handles the MQ subscriber list: it hides InternalRabbit entries from the tree, restarts
 * listeners after enable or disable, blocks modifying an enabled subscriber, and opens related
 * logs or bills for the selected queue. Operations are routed by operate key in afterDoOperation,
 * while beforeDoOperation only intercepts Modify.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.Modify;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MappingSchemaUtil;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueInitiator;
import kd.isc.iscb.platform.core.util.CollectionUtils;

public class MessageSubscriberListPlugin extends AbstractMessageTopicListPlugin {

	@Override
	public void setCustomerParam() {
		super.setCustomerParam();

		// 屏蔽内部RabbitMQ类型
		List<QFilter> fs = this.getTreeModel().getTreeFilter();
		// Appending to the tree model's filter list keeps any record of type InternalRabbit out of
		// the tree.
		fs.add(new QFilter("type", "!=", "InternalRabbit"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (operateKey.equalsIgnoreCase("enable") || operateKey.equalsIgnoreCase("disable")) {
			try {
				// Only rows the operation changed successfully get their listeners reset; an empty
				// result skips the call.
				List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
				if (!CollectionUtils.isEmpty(pkIds)) {
					MessageQueueInitiator.resetListeners(pkIds);
				}
			} catch (Exception e) {
				// A reset failure is shown with its stack trace rather than rethrown, telling the
				// user to correct the MQ service and reconnect it from its list.
				FormOpener.showErrorMessage(this.getView(),
						ResManager.loadKDString("当前MQ服务配置信息不正确，请修改正确后在MQ服务列表界面点击\"重连\".",
								"MessageSubscriberListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),
						ShowStackTraceUtil.getErrorMsg(e));
			}
		} else if ("show_log".equals(operateKey)) {
			FormOpener.showList(this, "isc_mq_data_received", "message_queue", args);
		} else if ("isc_service_flow".equals(operateKey)) {
			Object queueId = FormOpener.getSelectedId(this, args);
			// No selected row means there is nothing to open.
			if (queueId == null) {
				return;
			}

			// Finds service flows that reference this queue through the fresouce column of
			// t_isc_service_flow_res, then opens them.
			List<Object> relationIds = MappingSchemaUtil.getRelationIds(queueId, "t_isc_service_flow_res", "fresouce");
			MappingSchemaUtil.openBill(this, "isc_service_flow", relationIds);
		} else if ("isc_data_copy_trigger".equals(operateKey)) {

			Object queueId = FormOpener.getSelectedId(this, args);
			if (queueId == null) {
				return;
			}

			// Same lookup for data copy triggers, through their fsubscriber_queue column, opened
			// under a titled list.
			List<Object> relationIds = MappingSchemaUtil.getRelationIds(queueId, "t_isc_data_copy_trigger",
					"fsubscriber_queue");
			MappingSchemaUtil.openBill(this, "isc_data_copy_trigger", relationIds,
					ResManager.loadKDString("启动方案列表", "MessageSubscriberListPlugin_1", "isc-iscb-platform-formplugin",
							new Object[0]));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		if (source instanceof Modify) {
			modify(e);
		}
	}

	private void modify(BeforeDoOperationEventArgs args) {
		ListSelectedRow listFocusRow = ((Modify) args.getSource()).getListFocusRow();
		Object pk = listFocusRow.getPrimaryKeyValue();
		DynamicObject trigger = BusinessDataServiceHelper.loadSingleFromCache(pk, "isc_mq_subscriber", "id,enable");
		// An enable value of "1" marks an active subscriber, so the Modify is cancelled until it
		// is disabled.
		if (trigger.getString("enable").equalsIgnoreCase("1")) {
			getView().showTipNotification(ResManager.loadKDString("方案启用中，请先禁用后修改。",
					"MessageSubscriberListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Clicking a hyperlink opens the subscriber record in a tab view.
		FormOpener.showTabView(this, "isc_mq_subscriber", args);
	}
}
