/*
 * Handles the list of isc_mq_server records. Before the enable, disable, reconnect and modify
 * operations run, it checks the selected row and calls MessageQueueManager or
 * MessageQueueInitiator to open, reset or drop the connection for that record. A failed enable or
 * disable is cancelled and the error is shown. It also installs a list data provider that fills
 * license_info and license_sn for each page from the tenant license cache. When no task with a
 * fixed id exists, it submits a background task that writes those same fields for every record. A
 * hyperlink click opens a form chosen by the record's type.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueInitiator;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;

public class MqServerListPlugin extends AbstractListPlugin {
	private static final String ISC_MQ_SERVER = "isc_mq_server";
	private static final String ENABLE = "enable";
	private static final String LICENSE_SN = "license_sn";
	private static final String LICENSE_INFO = "license_info";

	/**
	 * Casts the source to AbstractOperate and dispatches on its operate key; any other key passes
	 * through untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		final AbstractOperate operate = (AbstractOperate) e.getSource();
		final String operateKey = operate.getOperateKey();
		if (ENABLE.equals(operateKey)) {
			establishConnection(e);
		} else if ("disable".equals(operateKey)) {
			disableListeners(e);
		} else if ("reconnect".equals(operateKey)) {
			reConnect(e);
		} else if ("modify".equals(operateKey)) {
			modify(e);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new MyListDataProvider());
		// 后台任务未在运行时，异步刷新连接的授权信息
		String taskId = "RefreshConnectionLicenseInfo1";
		// The fixed task id acts as a guard: while a task with that id is registered, opening the
		// list again submits no second refresh.
		if (!TaskManager.exists(taskId)) {
			asyncRefreshLicenseInfo(taskId);
		}

	}

	private void asyncRefreshLicenseInfo(final String taskId) {
		TaskManager.submit(new Task() {

			@Override
			public String getId() {
				return taskId;
			}

			@Override
			public void run() {
				// The null filter loads every isc_mq_server record with only the type and license
				// fields. They are saved back after setLicenseInfo fills them.
				DynamicObject[] links = BusinessDataServiceHelper.load(ISC_MQ_SERVER, "type, license_info,license_sn",
						null);
				setLicenseInfo(Arrays.asList(links));
				SaveServiceHelper.save(links);
			}
		});
	}

	
	/**
	 * Looks up each link's license connection by record id. A miss refreshes the tenant once and
	 * retries, so a record the cached account lacks can still be found. Records still unmatched
	 * keep their previous license values. Empty input returns before the cache is touched.
	 */
	private void setLicenseInfo(Collection<DynamicObject> links) {
		if (links.isEmpty()) {
			return;
		}
		AccountInfo account = LicenseCache.getTenant().getCurrentAccount();
		
		if(null == account) {
			account =LicenseCache.refreshTenant().getCurrentAccount();
		}
		
		for (DynamicObject link : links) {
			long id = link.getLong("id");
			ConnectionInfo cn = account.getMqConnection(id);
			if (null == cn) {
				// Every unmatched record triggers its own tenant refresh, so n misses mean n
				// refreshes.
				account = LicenseCache.refreshTenant().getCurrentAccount();
				cn = account.getMqConnection(id);
			}
			if (cn != null) {
				link.set(LICENSE_INFO, cn.getStateString());
				link.set(LICENSE_SN, cn.getLicenseSN());
			}
		}
	}

	/**
	 * Fills license values in memory only for the rows of the requested page, and only when the
	 * row type has a license_info property. The values are not saved here.
	 */
	class MyListDataProvider extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			if (rows.isEmpty() || !rows.get(0).getDataEntityType().getProperties().containsKey(LICENSE_INFO)) {
				return rows;
			}
			setLicenseInfo(rows);
			return rows;
		}
	}

	/**
	 * Needs exactly one selected row. The modify is cancelled while the stored enable value equals
	 * "1" (case ignored).
	 */
	private void modify(BeforeDoOperationEventArgs evt) {
		ListSelectedRowCollection selectedData = evt.getListSelectedData();
		if (selectedData.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据.", "MqServerListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		Object pk = selectedData.get(0).getPrimaryKeyValue();
		DynamicObject trigger = BusinessDataServiceHelper.loadSingleFromCache(D.l(pk), ISC_MQ_SERVER, "id,enable");
		if (trigger.getString("enable").equalsIgnoreCase("1")) {
			this.getView().showTipNotification(ResManager.loadKDString("方案启用中，请先禁用后修改。", "MqServerListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			evt.setCancel(true);
		}

	}

	/**
	 * Reads enable from the database rather than from the list row. When it is not "1" the method
	 * only shows an error and returns. Errors here, including selection errors, are shown, but the
	 * operation is never cancelled.
	 */
	private void reConnect(BeforeDoOperationEventArgs evt) {
		try {
			long id = getSelectedRowId(evt);
			DynamicObject mqServer = BusinessDataServiceHelper.loadSingle(id, ISC_MQ_SERVER, ENABLE);// 时刻校验服务是否起用
			if (!"1".equals(mqServer.getString(ENABLE))) {
				this.getView().showErrorNotification(ResManager.loadKDString("服务未启用，禁止重连操作", "MqServerListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}

			MessageQueueManager.reset(id);
			this.getView().showSuccessNotification(ResManager.loadKDString("重连成功!", "MqServerListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void establishConnection(BeforeDoOperationEventArgs evt) {
		try {
			long id = getSelectedRowId(evt);
			// Called only for its effect; the result is discarded. Any exception cancels the
			// enable operation.
			MessageQueueManager.get(id);
		} catch (Exception e2) {
			evt.setCancel(true);
			FormOpener.showErrorMessage(getView(), e2);
		}
	}

	private void disableListeners(BeforeDoOperationEventArgs evt) {
		try {
			long id = getSelectedRowId(evt);
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ISC_MQ_SERVER, ENABLE);
			// 服务仍为启用状态时，停止所有监听并移除连接
			if (D.x(object.get(ENABLE))) {
				MessageQueueInitiator.disableAllListeners(id);
				MessageQueueManager.remove(id);
			}
		} catch (Exception e) {
			evt.setCancel(true);
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/***
	 * @param evt
	 * @return 选中行的id
	 */
	private long getSelectedRowId(BeforeDoOperationEventArgs evt) {

		// Zero rows, or more than one, raise IllegalArgumentException with a localized message,
		// which the callers' catch blocks display. Exactly one row yields its primary key
		// converted with D.l.
		ListSelectedRowCollection selectedData = evt.getListSelectedData();
		if (CollectionUtils.isEmpty(selectedData)) {
			throw new IllegalArgumentException(ResManager.loadKDString("请至少选择一行!", "MqServerListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		}

		else if (selectedData.size() > 1) {
			throw new IllegalArgumentException(ResManager.loadKDString("只能选择一行!", "MqServerListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
		}

		return D.l(selectedData.get(0).getPrimaryKeyValue());// 仅选中一条数据
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink action and opens the form DatabaseType.getForm returns for
		// the record's type, passing the record id. On failure the exception message fills the %s
		// of the localized text.
		args.setCancel(true);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		Object selectedId = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(selectedId, ISC_MQ_SERVER, "type");
		String type = D.s(cfg.get("type"));
		try {
			// 打开该服务类型对应的表单，找不到时提示错误
			FormOpener.showView(this, DatabaseType.getForm(type), selectedId);
		} catch (Exception e) {
			getView().showErrorNotification(String.format(ResManager.loadKDString("根据消息队列服务工厂类路径未找到该类。：%s如需使用该工厂类，需联系集成云部门人员提供对应部署包。", "MqServerListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]), e.getMessage()));
		}
	}
}
