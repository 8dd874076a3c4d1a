/*
 * List-form plugin for API permission records that hooks export, zip export and import operations.
 * Before an operation runs, export and zip export are cancelled when more than 100 rows are
 * selected, and import shows a Yes/No confirmation. A Yes answer comes back through
 * confirmCallBack, which opens the import form for the permission entity. After an operation
 * finishes, plain export loads the records that succeeded and passes them to the export utility,
 * while zip export shows the export form.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

public class ApicPermissionListPlugin  extends AbstractFormPlugin {



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            if ("export".equals(operateKey) || "exportzip".equals(operateKey)) {
                // A selection of more than 100 rows cancels the operation, so a selection of
                // exactly 100 still runs.
                if(args.getListSelectedData().size()>100) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能选择超过100行!", "ApicPermissionListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }else if("import".equals(operateKey)){
                // The callback id "ok" with this plugin as listener sends the user's answer to
                // confirmCallBack below.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("ok", this);
                this.getView().showConfirm(ResManager.loadKDString("导入“API授权”前，请确保对应“API”及“API调用者”已导入！", "ApicPermissionListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only a Yes answer opens the import form. Any other answer closes the box with no further
        // action.
        if (evt.getResult() == MessageBoxResult.Yes) {
            FormOpener.openImportForm(this, this.getView(), "isc_apic_permission");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        String entityId = operate.getEntityId();
        // Operate keys other than export and exportzip, import included, do nothing here.
        switch (operateKey) {
            case "export":
                // Only primary keys that the operation processed successfully are loaded, so
                // failed rows are left out of the export.
                List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
                DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));
                ExportAndImportFormUtil.export(getView(), dObjects, false);
                break;
            case "exportzip":
                ExportUtil.showExportForm(this, e, entityId);
                break;
        }
    }
}
