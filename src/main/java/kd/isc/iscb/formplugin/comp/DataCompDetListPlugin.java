/*
 * Backs a list of data-comparison detail rows with two operations: opening one row in a modal
 * view, and compensating the selected rows. Before a compensation runs, beforeDoOperation cancels
 * it when more than 100 rows are selected. Afterwards, dataSyn reloads the rows the operation
 * accepted and keeps those whose compensation state is set and not "S". It resolves the copy
 * schema through the comparison schema and passes the rows' source keys to CompensateUtil. It then
 * reports the success count and adds it to the parent execution's execute_count.
 */
package kd.isc.iscb.formplugin.comp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompDetListPlugin extends AbstractFormPlugin {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 查看列表插件
		String operationKey = args.getOperateKey();

		if (operationKey.equalsIgnoreCase("view_det")) {
			// 查看详情
			Object pk = FormOpener.getSelectedId(this, args);
			if (pk != null) {
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("showType", ShowType.Modal);
				param.put("pk", pk);
				FormOpener.showForm(this, "isc_data_comp_view", ResManager.loadKDString("数据对比查看", "DataCompDetListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), param, null);
			}
		} else if (operationKey.equalsIgnoreCase("datasyn")) {
			// 数据补偿
			dataSyn(args);
			// Refreshes the list even when dataSyn returned early with nothing to compensate, so
			// the list is redrawn either way.
			getView().updateView();
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		ListSelectedRowCollection dataCollection = evt.getListSelectedData();
		if (evt.getSource() instanceof AbstractOperate) {
			AbstractOperate operate = (AbstractOperate) evt.getSource();
			if ("datasyn".equals(operate.getOperateKey())) {
				// The limit is inclusive: 100 selected rows pass, 101 cancel the operation before
				// it runs.
				if (dataCollection.size() > 100) {
					this.getView().showTipNotification(ResManager.loadKDString("单次最多补偿100行!", "DataCompDetListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
					evt.setCancel(true);
				}
			}
		}

	}

	private void dataSyn(AfterDoOperationEventArgs args) {
		// 数据补偿
		List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
		// Only the primary keys the operation reported as successful are loaded, so rows it
		// rejected are never compensated.
		DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), MetadataServiceHelper.getDataEntityType("isc_data_comp_exe_det"));
		List<Object> list = new ArrayList<Object>();
		// 划分出需要补偿的数据
		String data_comp_exe = "";
		if (dObjects != null) {
			for (DynamicObject object : dObjects) {
				String compensate_state = object.getString("compensate_state");
				if (!StringUtil.isEmpty(compensate_state)) {
					if (!"S".equals(compensate_state)) {
						String src_pk = D.s(object.get("src_pk"));
						list.add(src_pk);
						// Overwritten on each qualifying row, so the execution id taken from the
						// last qualifying row is the one used for the whole batch.
						data_comp_exe = object.getString("data_comp_exe");
					}
				}
			}
			if (StringUtil.isEmpty(data_comp_exe)) {
				this.getView().showTipNotification(ResManager.loadKDString("所选择数据不能补偿或已补偿成功，不进行补偿", "DataCompDetListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			int sucCount = 0;
			DynamicObject dataCompExe = BusinessDataServiceHelper.loadSingle("isc_data_comp_exe", "data_comp,execute_count",
					new QFilter[] { new QFilter("id", "=", D.l(data_comp_exe)) });
			try {
				DynamicObject data_comp = (DynamicObject) dataCompExe.get("data_comp");
				DynamicObject comp = DataCompSchema.get(D.l(data_comp.getPkValue()));
				Object trigger = comp.get("trigger");
				Object data_copy_id;
				// When the comparison schema has a trigger, the trigger's primary key is used as
				// the data copy id; otherwise the schema's own data_copy_id field is used.
				if (trigger != null) {
					DynamicObject execution = (DynamicObject) trigger;
					data_copy_id = execution.getPkValue();
				} else {
					data_copy_id = comp.get("data_copy_id");
				}
				DynamicObject schema = DataCopySchema.get(D.l(data_copy_id));
				String primaryKey = CompensateUtil.getPrimaryKey(schema);
				sucCount = CompensateUtil.executeDataCompst(data_comp_exe, primaryKey, list, schema);
				// Worked example with 5 source keys sent: a result of 5 gives the success message,
				// 3 gives "success 3, failed 2", and any value above 5 is reported as an exception
				// during compensation.
				if (sucCount == list.size()) {
					this.getView().showSuccessNotification(String.format(ResManager.loadKDString("补偿完成,成功补偿：%s 行", "DataCompDetListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), sucCount));
				} else if (sucCount > list.size()) {
					this.getView().showTipNotification(ResManager.loadKDString("补偿过程发生异常。", "DataCompDetListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
				} else {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("补偿存在失败，成功行数：%1$s ,失败行数：%2$s", "DataCompDetListPlugin_10", "isc-iscb-platform-formplugin", new Object[0]),
							sucCount, list.size() - sucCount));
				}
				// The count is stored as text, so it is parsed to a long before the successes are
				// added. For example, 10 + 3 saves 13. This also happens after a partial failure,
				// so only successful rows are counted.
				dataCompExe.set("execute_count", D.l(dataCompExe.getString("execute_count")) + sucCount);
				SaveServiceHelper.update(dataCompExe);
			} catch (Exception error) {
				// When an exception is thrown before the update, execute_count is left unchanged
				// and the error is logged against the execution record's primary key.
				this.getView().showErrorNotification(ResManager.loadKDString("补偿发生异常", "DataCompDetListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
				CompensateUtil.saveErrorLog(error, dataCompExe.getPkValue());
			}
		}
	}

}
