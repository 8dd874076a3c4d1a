/*
 * List plugin for help categories that reacts once an operation has finished. exportschema loads
 * the records that succeeded and exports them, exportzip opens the export progress form for those
 * ids, and importschema opens the import form for isc_help_category.
 */
package kd.isc.iscb.formplugin.help;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class IscOnlineHelpCategoryListPlugin extends AbstractListPlugin {

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();

		// exportschema and importschema are matched case-insensitively, while exportzip must match
		// exactly.
		if ("exportschema".equalsIgnoreCase(operateKey)) {
			// Only the primary keys whose operation succeeded are exported; rows that failed are
			// left out.
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			DynamicObject[] dObjects = BusinessDataServiceHelper.load(
					pkIds.toArray(),
					EntityMetadataCache
							.getDataEntityType("isc_help_category"));
			ExportAndImportFormUtil.export(getView(), dObjects);
		} else if ("exportzip".equals(operateKey)) {
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			
			Map<String, Object> params = new HashMap<String, Object>();
			// The ids are sent as one comma-joined string, e.g. keys 11 and 12 become "11,12",
			// along with the entity name so the progress form knows what to export.
			params.put("data", StringUtil.join(pkIds, ","));
			params.put("entity", "isc_help_category");
		
			// A null callback id means this plugin expects no closed callback from the progress
			// form.
			FormOpener.showForm(this, "isc_export_progress",ResManager.loadKDString("导出zip包", "IscOnlineHelpCategoryListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		} else if ("importschema".equalsIgnoreCase(operateKey)) {
			FormOpener.openImportForm(this, getView(), "isc_help_category");
		}
	}
}
