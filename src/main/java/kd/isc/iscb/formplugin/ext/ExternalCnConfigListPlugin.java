/*
 * Backs the list of external system connection configurations (isc_cn_config). On setup, the new
 * and delete toolbar buttons are shown or hidden depending on a system property. Clicking a row's
 * number link opens the edit form named by that row's connection type, not the default bill view.
 * After each operation, the operation key decides the follow-up: run a connection test and save
 * its result state, refresh the license cache after a delete, or open the connection type list.
 */
package kd.isc.iscb.formplugin.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.ext.InterfaceCenterUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ExternalCnConfigListPlugin extends AbstractListPlugin {

	private final static String DATABASE_TYPE = "database_type";

	private final static String ISC_CN_CONFIG = "isc_cn_config";

	// 外部系统中请求类型实例管理标识
	private final static String ISC_CONNECTION_TYPE_X = "isc_connection_type_x";

	private final static String TBLNEW = "tblnew";

	private final static String TBLDEL = "tbldel";

	private final static String CONNECTION_TYPE = "connection_type";

	/**
	 * 
	 * 功能描述: 初始化方法
	 */
	@Override
	public void initialize() {
		super.initialize();
		// 控制工具条中的操作按钮显隐
		if ("admin".equals(System.getProperty("interface_center.user.type"))) {
			getView().setVisible(Boolean.TRUE, new String[] { TBLNEW, TBLDEL });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { TBLNEW, TBLDEL });
		}
	}

	/**
	 * 将外部系统配置单的查询列表中的编码字段超链接改为打开对应连接类型的配置表单
	 * 
	 * @param args
	 *            事件参数
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {

		if ("number".equals(args.getFieldName())) {
			// Cancelling the default link handling means only the form chosen by connection type
			// opens.
			args.setCancel(true);
			BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();

			// 当前选中行信息
			ListSelectedRow current = billList.getCurrentSelectedRowInfo();

			// 行主键ID
			Object selectedId = current.getPrimaryKeyValue();
			// Only the database_type field is loaded, which is all that getCnTypeFormId reads.
			DynamicObject cnConfig = BusinessDataServiceHelper.loadSingle(selectedId, ISC_CN_CONFIG, DATABASE_TYPE);
			try {
				// Any failure, including the IscBizException from getCnTypeFormId, is shown as a
				// message and not rethrown.
				FormOpener.showView(this, getCnTypeFormId(cnConfig), selectedId);
			} catch (Exception e) {
				getView().showMessage(D.s(e));
			}
		}
	}

	/**
	 * Takes two lookups: the config's database_type reference gives a type id, then that
	 * isc_connection_type_x record supplies config_form. If no such record exists, an
	 * IscBizException naming the id and entity is thrown.
	 */
	private String getCnTypeFormId(DynamicObject cnConfig) {
		DynamicObject type = cnConfig.getDynamicObject(DATABASE_TYPE);
		Object typeId = type.getPkValue();
		DynamicObject cnType = BusinessDataServiceHelper.loadSingle(typeId, ISC_CONNECTION_TYPE_X, "config_form");
		if (cnType == null)
			throw new IscBizException(String.format(
					ResManager.loadKDString("根据条件：id = (%1$s),查询单据：%2$s为空。", "ExternalCnConfigListPlugin_6",
							"isc-iscb-platform-formplugin", new Object[0]),
					typeId, ISC_CONNECTION_TYPE_X));

		return cnType.getString("config_form");
	}

	/**
	 * 操作点击事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			AbstractOperate operate = (AbstractOperate) args.getSource();
			String operateKey = operate.getOperateKey();
			if ("test".equals(operateKey)) {
				test(args);
			} else if ("delete".equals(operateKey)) { // 删除后清空系统许可可获取到的资源信息

				// Deleting configurations changes what the license can see, so the cached data is
				// refreshed.
				IscLicenseUtil.refreshCache();

			} else if (CONNECTION_TYPE.equals(operateKey)) {
				openConnectionTypeList();
			}

		} catch (Exception e) {
			// Failures from any of the three branches end up here as an error message on the view.
			FormOpener.showErrorMessage(this.getView(), e);
		}

	}

	private void openConnectionTypeList() {
		// The filter leaves out the record whose id is "-1".
		FormOpener.showList(this, ISC_CONNECTION_TYPE_X, new QFilter("id", "!=", "-1"));
	}

	private boolean cnConfigIsEnabled(DynamicObject dataEntity) {
		return dataEntity.getBoolean("enable");
	}

	/**
	 *
	 * 功能描述: 测试操作
	 */
	private void test(AfterDoOperationEventArgs args) {

		// With no selected id the whole test is skipped and nothing is saved.
		Object id = FormOpener.getSelectedId(this, args);

		if (null != id) {
			DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(id, ISC_CN_CONFIG);

			// The early returns at these two checks also skip the save, so the stored state stays
			// unchanged.
			if (!cnConfigIsEnabled(dataEntity)) {
				getView().showTipNotification(ResManager
						.loadKDString("请先启用外部系统配置，再执行测试。", "ExternalCnConfigListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			// 判断系统类型是否已经发布
			if (!InterfaceCenterUtil.connectionTypeIsEnabled(dataEntity)) {
				getView().showTipNotification(ResManager
						.loadKDString("请在开放平台->第三方接口->外部系统->系统类型，执行启用/禁用操作，将连接类型发布到集成管理，再执行测试。",
								"ExternalCnConfigListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}

			try {
				ConnectionManager.test(D.l(id));
				// State becomes "S" on success. The catch takes any Throwable, so even an Error
				// marks the config "F".
				dataEntity.set("state", "S");
				getView().showSuccessNotification(ResManager
						.loadKDString("测试成功.", "ExternalCnConfigListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));

			} catch (Throwable e) {
				// 测试失败将config的状态改为失败
				dataEntity.set("state", "F");
				FormOpener.showErrorMessage(getView(), e);
			}
			// Runs after both the success and failure paths, so the test outcome is always
			// persisted.
			SaveServiceHelper.update(dataEntity);

		}
	}
}
