/*
 * A list plugin for the integration lists that stops oversized exports and, after a successful
 * no-op operation, sends export, batch export and import keys to the matching helper. The three
 * static key sets are shared by both operation hooks, so a key added to one set changes both the
 * 100-row check and the routing. When a child form closes with the "importschema" action, the list
 * is refreshed.
 */
package kd.isc.iscb.formplugin.tpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

public class AbstractIscListPlugin extends AbstractListPlugin {
	/**
	 * The lookup is case-sensitive, which is why camel-case and lower-case spellings of the same
	 * key are both listed.
	 */
	private static final Set<String> EXPORT = new HashSet<String>(Arrays.asList("export", "exportAPI", "export_data", "exportapi"));
	private static final Set<String> EXPORT_BATCH = new HashSet<String>(Arrays.asList("exportzip", "export_zip", "export_batch"));
	private static final Set<String> IMPORT = new HashSet<String>(Arrays.asList("import","importAPI","import_data", "importapi"));
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
    	ListSelectedRowCollection collection = evt.getListSelectedData();
        // With no selected rows, or a source that is not an AbstractOperate, the operation runs
        // with no check at all.
        if (evt.getSource() instanceof AbstractOperate && collection.size() > 0) {
            AbstractOperate operate = (AbstractOperate) evt.getSource();
            String operateKey = operate.getOperateKey();
            try{
            	// 最多导出100行
                if ((EXPORT.contains(operateKey) || EXPORT_BATCH.contains(operateKey)) && collection.size() > 100) {
                    getView().showTipNotification(ResManager.loadKDString("单次最多导出100行。", "AbstractIscListPlugin_0", "isc-iscb-platform-formplugin"));
                    evt.setCancel(true);
                }
            }catch(Exception e) {
            	// Any failure while checking cancels the operation as well, so it never runs
            	// half-checked.
            	evt.setCancel(true);
            	FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        try {
        	// Failed operations, those with no result, and sources other than Donothing return
        	// here, so no export or import form opens for them.
        	if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess() || !(evt.getSource() instanceof Donothing)) return;
        	
            String entity = ((Donothing) evt.getSource()).getEntityId();
            String operationKey = evt.getOperateKey();
            
            if (EXPORT.contains(operationKey)) {
				// Only the primary keys that succeeded are loaded, with the full data entity type
				// of the list's entity, before being handed to the export helper.
				List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
				DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(),
						EntityMetadataCache.getDataEntityType(entity));
            	ExportAndImportFormUtil.export(getView(), dObjects);
            } else if (EXPORT_BATCH.contains(operationKey)) {
            	ExportUtil.showExportForm(this ,evt, entity);
            }
            else if(IMPORT.contains(operationKey)) {
            	FormOpener.openImportForm(this, getView(), entity);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }
    
    @Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		
		// A refresh after "importschema" closes makes newly imported rows appear without a manual
		// reload.
		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			this.getView().invokeOperation("refresh");
		}
	}
}
