/*
 * Handles list-page operations for data comparison schemes (entity isc_data_comp), routing each
 * completed operation by its key to a comparison run, the execution-result list, schema export,
 * zip export or import. ExportUtil.limitCount is applied before every operation. A hyperlink click
 * on a row opens that row's scheme in a tab instead of the default handling.
 */
package kd.isc.iscb.formplugin.comp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.CompareUtil;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operationKey = args.getOperateKey();
		// A comparison runs only when FormOpener.getSelectedId yields a row id; when it returns
		// null nothing happens.
		if (operationKey.equalsIgnoreCase("exec_comp")) {
			Object pk = FormOpener.getSelectedId(this, args);
			if (pk != null) {
				CompareUtil.comp(this, BusinessDataServiceHelper.loadSingle(pk, "isc_data_comp"));
			}
		} else if (operationKey.equalsIgnoreCase("comp_result")) {
			FormOpener.showList(this, "isc_data_comp_exe", "data_comp", args);
		} else if ("exportschema".equalsIgnoreCase(operationKey)) {
			// Only ids of rows the operation succeeded on are exported, so failed rows are left
			// out of the exported schema.
			final List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(),
					EntityMetadataCache.getDataEntityType("isc_data_comp"));
			ExportAndImportFormUtil.export(getView(), dObjects);
		} else if ("exportzip".equals(operationKey)) {
			final List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			Map<String, Object> params = new HashMap<String, Object>();
			// The ids reach the export progress form as one comma-separated string, e.g. ids 11
			// and 12 become "11,12".
			params.put("data", StringUtil.join(pkIds, ","));
			params.put("entity", "isc_data_comp");
			FormOpener.showForm(this, "isc_export_progress",
					ResManager.loadKDString("导出zip包", "DataCompListPlugin_0", "isc-iscb-platform-formplugin"), params,
					null);
		} else if ("importschema".equalsIgnoreCase(operationKey)) {
			FormOpener.openImportForm(this, getView(), "isc_data_comp");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		ExportUtil.limitCount(this.getView(), evt);
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the platform's default hyperlink handling so that only the tab view below is
		// opened.
		args.setCancel(true);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		Object selectedId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showTabView(this, "isc_data_comp", selectedId);
	}
}
