/*
 * Runs the connection type list: toolbar items for new, delete and export are shown or hidden once
 * at initialization depending on a JVM system property, and clicking a row's hyperlink opens that
 * record in a tab. After each operation, the operation key selects the follow-up: exporting the
 * loaded records, opening an import form, opening an export progress form for a zip, or resetting
 * the database type environment.
 */
package kd.isc.iscb.formplugin.ext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 连接类型列表
 */
public class ExternalConnectionTypeListPlugin extends AbstractListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        // Any value other than "admin", including an unset property, hides all three items.
        if ("admin".equals(System.getProperty("interface_center.user.type"))) {
            getView().setVisible(Boolean.TRUE, "tblnew", "tbldel", "exporttype");
        } else {
            getView().setVisible(Boolean.FALSE, "tblnew", "tbldel", "exporttype");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        FormOpener.showTabView(this, "isc_connection_type_x", args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operationKey = evt.getOperateKey();
        String entityId = operate.getEntityId();
        if ("exporttype".equals(operationKey)) {
            // Only rows whose operation succeeded are loaded and exported.
            List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
            DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));
            ExportAndImportFormUtil.export(getView(), dObjects);
        } else if ("importtype".equals(operationKey)) {
            FormOpener.openImportForm(this, this.getView(), entityId);
        } else if ("exportzip".equals(operationKey)) {
            List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
            Map<String, Object> params = new HashMap<>();
            // Keys are passed to the progress form as one comma-joined string, so keys 1 and 2
            // become "1,2".
            params.put("data", StringUtil.join(pkIds, ","));
            params.put("entity", entityId);
            FormOpener.showForm(this, "isc_export_progress", ResManager.loadKDString("导出zip包", "ExternalConnectionTypeListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params, null);
        } else if ("enable".equals(operationKey)) {
            // Other operation keys fall through with no extra action.
            DatabaseType.resetEnvironment();
        }
    }

}
