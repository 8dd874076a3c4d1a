/*
 * Drives the MQ server edit form: it fills the type drop-down, checks and normalizes connection
 * fields before save, guards enable, disable and modify, and after a save may reopen the record in
 * the type's own detail form. Save validation takes the type from the model, blanks the fields
 * that type does not use, and queries isc_mq_server for another record of the same type with the
 * same connection values, cancelling on a match. License checks run on binding, during save
 * validation for non-internal types and after save, and only show messages. The detail form id
 * comes from DatabaseType.getForm, used by both the type change handler and the after-save path.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueInitiator;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.dt.D;

/**
 * MQ消息队列服务插件
 *
 */
public class MqServerFormPlugin extends AbstractFormPlugin {

	private static final String ISC_MQ_SERVER = "isc_mq_server";
	private static final String VHOST = "vhost";
	private static final String BOOTSTRAP_SERVERS = "bootstrap_servers";
	private static final String SERVER_PORT = "server_port";
	private static final String SERVER_IP = "server_ip";
	private static final String USER = "user";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// Only enabled connection types feed the drop-down; with none found the combo is left
		// untouched.
		DynamicObject[] types = BusinessDataServiceHelper.load("isc_connection_type", "number,name,index",
				new QFilter[] { new QFilter("enable", "=", "1") });
		if (types.length == 0) {
			return;
		}

		Arrays.sort(types, new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject a, DynamicObject b) {
				// Ascending by index: indexes 3 and 1 give 2, so the index-1 type sorts first.
				return D.i(a.get("index")) - D.i(b.get("index"));
			}
		});

		ComboEdit combo = (ComboEdit) this.getView().getControl("type");
		// The default MQ entries come first, followed by the enabled types that InitBindDataUtil
		// matches against MessageQueueServerFactory, in index order.
		List<ComboItem> items = InitBindDataUtil.getDefaultMq();
		items.addAll(InitBindDataUtil.getComboItems(types, MessageQueueServerFactory.class));

		combo.setComboItems(items);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		if (source instanceof Save) {
			validateMQConfig(e);
			// Runs after validation even when validation has set cancel.
			ConnectorUtil.setCurrentAccount(e, this.getModel());
		} else if (source instanceof Modify) {
			// An enabled server cannot enter modify; the user must disable it first.
			if (D.x(this.getModel().getValue("enable"))) {
				this.getView().showTipNotification(ResManager.loadKDString("方案启用中，请先禁用后修改。",
						"MqServerFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), 1000);
				e.setCancel(true);
			}
		} else if (source instanceof StatusConvert) {
			StatusConvert convert = (StatusConvert) source;
			long id = D.l(this.getModel().getValue("id"));
			if ("enable".equals(convert.getOperateKey())) {
				try {
					// Obtaining the queue service is the enable check: if it throws, enabling is
					// cancelled and the error shown.
					MessageQueueManager.get(id);
				} catch (Exception exception) {
					e.setCancel(true);
					FormOpener.showErrorMessage(this.getView(), exception);
				}
			} else if ("disable".equals(convert.getOperateKey())) {
				try {
					// Listeners tied to the server are disabled before the server is dropped from
					// the manager; an error is only shown, and the disable still goes ahead.
					MessageQueueInitiator.disableAllListeners(id);
					MessageQueueManager.remove(id);
				} catch (Exception exception) {
					FormOpener.showErrorMessage(this.getView(), exception);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("save".equals(operateKey)) {
			String type = D.s(this.getModel().getValue("type"));
			String formId = DatabaseType.getForm(type);
			// Types whose detail form is isc_mq_server itself need no reopening, so the license
			// refresh and detail form are skipped.
			if (ISC_MQ_SERVER.equals(formId)) {
				return;
			}

			// 刷新License
			IscLicenseUtil.refreshCache();
			checkLicense();

			// openDetailForm acts only when this page is the generic isc_mq_server form; it then
			// replaces it with the type's own form for the saved id.
			openDetailForm();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 类型改变
		String propName = e.getProperty().getName();
		if ("type".equals(propName)) {
			String type = D.s(this.getModel().getValue("type"));
			String formId = null;
			try {
				// getForm throws when the type's factory class cannot be found; save is then
				// disabled and formId stays null, so the panel below is hidden.
				formId = DatabaseType.getForm(type);
				this.getView().setEnable(Boolean.TRUE, new String[] { "bar_save" });
			} catch (Exception exception) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString(
						"根据消息队列服务工厂类路径未找到该类。：%s如需使用该工厂类，需联系集成云部门人员提供对应部署包。", "MqServerFormPlugin_12",
						"isc-iscb-platform-formplugin", new Object[0]), exception.getMessage()));
				this.getView().setEnable(Boolean.FALSE, new String[] { "bar_save" });
			}
			// flexpanelap is shown only for types edited on the generic form itself.
			if (ISC_MQ_SERVER.equals(formId)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap" });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap" });
			}
		}
	}

	private void openDetailForm() {
		String formId = this.getView().getFormShowParameter().getFormId();
		if (ISC_MQ_SERVER.equals(formId)) {
			BillShowParameter param = new BillShowParameter();
			String type = D.s(this.getModel().getValue("type"));
			param.setFormId(DatabaseType.getForm(type));
			param.setPkId(this.getModel().getValue("id"));
			// Opens in the current form under the parent page, with the saved id so the detail
			// form loads this same record.
			param.getOpenStyle().setShowType(ShowType.InCurrentForm);
			param.setParentPageId(this.getView().getParentView().getPageId());

			this.getView().showForm(param);
		}
	}

	private void validateMQConfig(BeforeDoOperationEventArgs e) {
		String type = D.s(this.getModel().getValue("type"));
		// InternalRabbit skips the license check, which only shows messages and never cancels the
		// save.
		if (!"InternalRabbit".equals(type)) {
			checkLicense();
		}
		String ip = D.s(this.getModel().getValue(SERVER_IP));
		long port = D.l(this.getModel().getValue(SERVER_PORT));
		String servers = D.s(this.getModel().getValue(BOOTSTRAP_SERVERS));
		String vHost = D.s(this.getModel().getValue(VHOST));
		long id = D.l(this.getModel().getValue("id"));

		// 筛选条件
		QFilter filter1 = new QFilter("id", "!=", id).and(new QFilter("type", "=", type));
		QFilter filter2 = new QFilter(SERVER_IP, "=", ip);
		QFilter filter3 = new QFilter(SERVER_PORT, "=", port);
		// A null vhost compares as "/", the default written on save, so a blank vhost and "/"
		// count as the same host.
		QFilter filter4 = new QFilter(VHOST, "=", vHost == null ? "/" : vHost);
		QFilter filter5 = new QFilter(BOOTSTRAP_SERVERS, "=", servers);

		// Each branch first nulls the connection fields its type does not use, so they are not
		// saved, then runs its duplicate check.
		if ("InternalRabbit".equals(type)) {
			// 内部RabbitMQ不需要连接配置，清空相关字段
			this.getModel().setValue(SERVER_IP, null);
			this.getModel().setValue(SERVER_PORT, null);
			this.getModel().setValue(VHOST, null);
			this.getModel().setValue(BOOTSTRAP_SERVERS, null);
			// Only filter1 is passed, so any other InternalRabbit record blocks the save.
			this.validateInternalRabbit(e, id, filter1);
		} else if ("ExternalRabbit".equals(type)) {
			this.getModel().setValue(BOOTSTRAP_SERVERS, null);
			validateExternalRabbit(e, ip, port, vHost, filter1, filter2, filter3, filter4);
		} else if ("ExternalKafka".equals(type) || "ExternalRocket".equals(type)) {
			this.getModel().setValue(VHOST, null);
			this.getModel().setValue(SERVER_IP, null);
			this.getModel().setValue(SERVER_PORT, null);
			validateOthers(e, servers, ResManager.loadKDString("已存在相同的配置，请检查连接地址!",
					"MqServerFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), filter1, filter5);
		} else if ("ExternalMqs".equals(type)) {
			this.getModel().setValue(VHOST, null);
			this.getModel().setValue(SERVER_IP, null);
			this.getModel().setValue(SERVER_PORT, null);
			String user = D.s(this.getModel().getValue("user"));
			// MQS configs also match on user, so the same address with a different user is
			// allowed.
			validateOthers(e, servers, ResManager.loadKDString("已存在相同的配置，请检查连接地址和用户!",
					"MqServerFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), filter1, filter5,
					new QFilter("user", "=", user));
		}
	}

	private void validateInternalRabbit(BeforeDoOperationEventArgs e, long id, QFilter... filters) {

		boolean exists = QueryServiceHelper.exists(ISC_MQ_SERVER, filters);
		if (exists) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("已存在服务器类型为内部RabbitMQ的消息队列服务，该类型的消息队列服务只允许存在一个。",
									"MqServerFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]),
							1500);
			e.setCancel(true);
		} else {
			if (id == 0) {
				// A new internal server with id 0 gets the fixed id 9999; an existing one keeps
				// its id.
				this.getModel().setValue("id", 9999L);
			}
		}
	}

	private void validateExternalRabbit(BeforeDoOperationEventArgs e, String ip, long port, String vHost,
			QFilter... filters) {
		// A missing IP or a port that is not positive cancels before any query runs.
		if (ip == null || port <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("服务器IP、端口不能为空!",
					"MqServerFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), 1500);
			e.setCancel(true);
		} else {
			if (vHost == null) {
				this.getModel().setValue("vhost", "/");
			}
			boolean exists = QueryServiceHelper.exists(ISC_MQ_SERVER, filters);
			if (exists) {
				this.getView().showTipNotification(ResManager.loadKDString("已存在相同的配置，请检查服务器IP、端口和虚拟主机!",
						"MqServerFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]), 1500);
				e.setCancel(true);
			}
		}
	}

	private void validateOthers(BeforeDoOperationEventArgs e, String servers, String tips, QFilter... filters) {
		// Kafka, RocketMQ and MQS need a connection address before the duplicate query runs.
		if (servers == null) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"连接地址不能为空!", "MqServerFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]), 1500);
			e.setCancel(true);
		} else {
			boolean exists = QueryServiceHelper.exists(ISC_MQ_SERVER, filters);
			if (exists) {
				this.getView().showTipNotification(tips, 1500);
				e.setCancel(true);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		checkLicense();
	}

	private void checkLicense() {
		// An expired license only triggers a message.
		if (IscLicenseUtil.getTenantLicenseInfo().isExpired()) {
			this.getView()
					.showMessage(ResManager.loadKDString("检查到许可失效，请及时续期或者购买许可。",
							"MqServerFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
		}
		// New records check for a spare license count; existing ones check that their own id holds
		// a license.
		if (this.isAddNew()) {
			if (!IscLicenseUtil.hasUnusedLicenseCount()) {
				this.getView().showMessage(ResManager.loadKDString(
						"当前许可不足，仅新增内部RabbitMQ类型消息队列服务有效，请及时购买许可。", "MqServerFormPlugin_10",
						"isc-iscb-platform-formplugin", new Object[0]));
			}
		} else {
			long id = D.l(this.getModel().getValue("id"));
			if (!IscLicenseUtil.mqHasLicense(id)) {
				this.getView().showMessage(ResManager.loadKDString("当前连接没有许可！", "MqServerFormPlugin_11",
						"isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}

	private boolean isAddNew() {
		// ADDNEW status is what separates a new record from an existing one in checkLicense.
		return this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
	}
}
