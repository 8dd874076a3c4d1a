/*
 * Export helpers for list operations. One stops a zip or schema export before it runs when more
 * than 100 rows are selected. The other, run after an operation, opens an export progress form
 * that receives the successful primary keys and the metadata number.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.misc.StringUtil;

public class ExportUtil {
    public static void limitCount(IFormView view, BeforeDoOperationEventArgs evt) {
        ListSelectedRowCollection dataCollection = evt.getListSelectedData();

        if (evt.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) evt.getSource();
            // The limit is strict: 100 rows pass and 101 rows cancel the operation with a tip.
            if (("exportzip".equals(operate.getOperateKey()) || "exportschema".equals(operate.getOperateKey())) && dataCollection.size() > 100) {
                view.showTipNotification(ResManager.loadKDString("单次最多导出100行!", "ExportUtil_0", "isc-iscb-platform-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    public static void showExportForm(AbstractFormPlugin form, AfterDoOperationEventArgs evt, String metaNumber) {
        // Only primary keys the operation reported as successful are exported, so ids 1 and 2
        // become "1,2".
        List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("data", StringUtil.join(pkIds, ","));
        params.put("entity", metaNumber);

        FormOpener.showForm(form, "isc_export_progress", ResManager.loadKDString("导出zip包", "ExportUtil_1", "isc-iscb-platform-formplugin"), params, null);
    }
}
