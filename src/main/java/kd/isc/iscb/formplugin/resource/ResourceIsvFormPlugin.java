/*
 * Manages the isv field on resource forms whose data entity has one, using the developer name from
 * ISVService. Before binding, the field is editable only for a kingdee developer and, in add-new
 * or edit status, is prefilled when its value lacks the name-plus-dot prefix. On save or
 * form_save, a kingdee value must extend past the kingdee. prefix, or the save is cancelled with a
 * tip.
 */
package kd.isc.iscb.formplugin.resource;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.isc.iscb.util.dt.D;

/**
 * 资源中心通用表单支持存在有isv字段的主子实体资源界面。
 */
public class ResourceIsvFormPlugin extends AbstractFormPlugin {

    private static final String ISV = "isv";
    private static final String KINGDEE = "kingdee";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (hasIsvProp()) {
            String isv = getIsvNameFromSys();
            // The comparison ignores case, so KINGDEE also unlocks the field.
            this.getView().setEnable("kingdee".equalsIgnoreCase(isv), new String[]{ISV});
            setIsv(isv);
        }
    }

    private void setIsv(String isv) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status)) {
            String value = D.s(this.getModel().getValue(ISV));
            // With kingdee, the value kingdee.hr is kept, while hr or null becomes kingdee. ready
            // for a suffix; with abc, the value becomes abc because abc never starts with abc.
            // itself.
            if (value == null || (!value.startsWith(isv + '.'))) {
                this.getModel().setValue(ISV, "kingdee".equalsIgnoreCase(isv) ? isv + '.' : isv);
            }
        }
    }

    private boolean hasIsvProp() {
        DynamicProperty property = this.getModel().getDataEntityType().getProperty(ISV);
        return property != null;
    }

    private String getIsvNameFromSys() {
        String isvName = ISVService.getISVInfo().getName();
        // The undefined fallback keeps the later equalsIgnoreCase calls and prefix building away
        // from a null name.
        isvName = (isvName == null) ? "undefined" : isvName;
        return isvName;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey) || "form_save".equals(operateKey)) {
            save(args);
        }
    }

    private void save(BeforeDoOperationEventArgs args) {
        // Checking the property first means entities without an isv field save without this check.
        if (hasIsvProp() && isInvalidIsv()) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请在【开发商】字段中补充完整业务云名称，不可修改前缀开发商信息，例如【kingdee.某某业务云】。",
                    "ResourceIsvFormPlugin_0", "isc-iscb-platform-formplugin"));
        }
    }

    private boolean isInvalidIsv() {
        String isvName = getIsvNameFromSys();
        if ("kingdee".equalsIgnoreCase(isvName)) {
            String isv = D.s(this.getModel().getValue(ISV));
            String initIsvName = isvName + '.';
            // kingdee.hr passes; null, hr or the bare kingdee. fail, resetting the field to
            // kingdee. before the caller cancels the save.
            if (isv == null || (!isv.startsWith(initIsvName)) || (isv.equals(initIsvName))) {
                this.getModel().setValue(ISV, isvName + '.');
                return true;
            }
        }
        return false;
    }

}
