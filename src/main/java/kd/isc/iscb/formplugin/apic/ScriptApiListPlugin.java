/*
 * List plugin for script APIs that blocks save, enable, disable and delete when any selected
 * record is preset, and refuses a batch category change for the same reason. After the turn-on and
 * turn-off logging operations it updates record_log in bulk for the records that succeeded. The
 * two WSDL import operations open their own forms.
 */
package kd.isc.iscb.formplugin.apic;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;

/**
 * @Description 脚本api列表插件
 */
public class ScriptApiListPlugin extends AbstractApiListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) source;
            String operateKey = operate.getOperateKey();

            //预置数据不允许保存/启用/禁用/删除
            if ("save".equals(operateKey) || "enable".equals(operateKey)
                    || "disable".equals(operateKey) || "delete".equals(operateKey)) {
                // Only these four operation keys trigger the preset check; other list operations
                // pass through.
                checkPreset(args);
            }
        }

    }

    /**
     * Queries the selected primary keys for rows with preset equal to "1"; a single match cancels
     * the whole operation for every selected row.
     */
    private void checkPreset(BeforeDoOperationEventArgs args) {
        Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
        DynamicObject[] scripts = BusinessDataServiceHelper
                .load("isc_apic_script", "preset", new QFilter[]{new QFilter("id", "in", primaryKeyValues).and("preset", "=", "1")});
        if (scripts.length > 0) {
            getView().showTipNotification(ResManager.loadKDString("预置数据，不允许启用/禁用/删除操作。",
                    "ScriptApiListPlugin_0", "isc-iscb-platform-formplugin",
                    new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 操作后
     *
     * @param evt the evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String operateKey = evt.getOperateKey();
        // There is no success check here; the switch works only on the operation's successful
        // primary keys, so rows that failed are left alone.
        if ("turn_on_logging".equals(operateKey)) {
            turnLoggingOnOrOff(evt, ApiRecordLog.TURN_ON);
        } else if ("turn_off_logging".equals(operateKey)) {
            turnLoggingOnOrOff(evt, ApiRecordLog.TURN_OFF);
        } else if ("import_by_wsdl_file".equalsIgnoreCase(operateKey)) {
            // 上传wsdl文件创建api
            FormOpener.showForm(this, "isc_import_wsdl", null, new HashMap(), null);
        } else if ("import_by_wsdl_url".equalsIgnoreCase(operateKey)) {
            // 从wsdl地址创建api
            FormOpener.showForm(this, "isc_import_wsdl_url", null, new HashMap(), "receive_wsdl_data");
        }
    }

    /**
     * 开启/关闭api调用日志
     *
     * @param record 目标日志开关状态
     */
    private void turnLoggingOnOrOff(AfterDoOperationEventArgs evt, ApiRecordLog record) {
        List<Object> ids = evt.getOperationResult().getSuccessPkIds();
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_apic_script");
        // Loads only records whose record_log differs from the target, so records already in that
        // state are not saved again. For example, with three selected and one already on, turning
        // logging on updates two.
        QFilter filter = new QFilter("id", "in", ids).and("record_log", "!=", record.getCode());
        Map<Object, DynamicObject> scriptMap = BusinessDataServiceHelper.loadFromCache(entityType, new QFilter[]{filter});
        // When nothing needs to change, the method returns without saving or showing a
        // notification.
        if (scriptMap.size() < 1) {//全部已经开启/关闭日志,就不做操作
            return;
        }
        Collection<DynamicObject> scripts = scriptMap.values();
        for (DynamicObject script : scripts) {
            script.set("record_log", record.getCode());
            script.set("modifier", RequestContext.get().getCurrUserId());
            script.set("modifytime", new Timestamp(System.currentTimeMillis()));
        }
        // All changed records are written in one update call, which goes through the save service
        // and not through a save operation.
        SaveServiceHelper.update(scripts.toArray(new DynamicObject[0]));
        getView().showSuccessNotification(String.format(ResManager.loadKDString("记录API调用日志开关：已%s",
                "ScriptApiListPlugin_3", "isc-iscb-platform-formplugin",
                new Object[0]), record.getName()));
    }

    @Override
    public void modifyCategory(AfterDoOperationEventArgs evt) {
        // Runs after the operation on its successful ids; if any of them is preset, the whole
        // batch is refused and the parent's category change is not called.
        List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
        QFilter filter = new QFilter("id", "in", successPkIds).and("preset", "=", "1");
        boolean exists = QueryServiceHelper.exists("isc_apic_script", new QFilter[]{filter});
        if (exists) {
            getView().showTipNotification(ResManager.loadKDString("所选数据中包含预置数据，不允许批量修改分类操作。",
                    "ScriptApiListPlugin_2", "isc-iscb-platform-formplugin",
                    new Object[0]));
        } else {
            super.modifyCategory(evt);
        }
    }
}
