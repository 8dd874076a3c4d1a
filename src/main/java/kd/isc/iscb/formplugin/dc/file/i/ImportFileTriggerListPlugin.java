/*
 * Starts a data import for a chosen file trigger by opening the isc_data_file_param form with the
 * trigger's id, the action name and its schema's file type.
 */
package kd.isc.iscb.formplugin.dc.file.i;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.formplugin.dc.file.AbstractDataFileTriggerListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

public class ImportFileTriggerListPlugin extends AbstractDataFileTriggerListPlugin {

	@Override
	protected void startJob(DynamicObject trigger) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("triggerId", trigger.getPkValue());
		params.put("dataFileAction", getAction().name());
        // The trigger must have a file_schema reference, because its filetype is read through it
        // with no null check.
        params.put("type",trigger.getDynamicObject("file_schema").get("filetype"));
		FormOpener.showForm(this, "isc_data_file_param", ResManager.loadKDString("执行数据导入","ImportFileTriggerListPlugin_0", "isc-iscb-platform-formplugin"), params, null);
	}

}
