/*
 * Keeps the operation drop-down in step with the selected integration object. When meta_schema
 * changes, the object is loaded and its type column is mapped to an ObjType constant. That
 * constant supplies the options and the default operation the value is reset to. On data binding
 * only the options are restored, so a saved operation value is not overwritten.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 集成对象转API（isc_apic_by_meta_schema）表单插件：操作下拉项随集成对象类型（ObjType）而定；
 * 启用、保存校验、授权、测试、日志等由基类处理
 */
public class MetaSchemaAsAPIFormPlugin extends InputsApiFormPlugin {
    private static final String META_SCHEMA = "meta_schema";
    private static final String OPERATION = "operation";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A change to any other property gives null here, so the block is skipped.
        DynamicObject meta = META_SCHEMA.equals(e.getProperty().getName()) ? getMetaSchema() : null;
        if (meta != null) {
            ObjType type = ObjType.valueOf(meta.getString("type"));
            List<ComboItem> items = type.getComboList(meta);
            ((ComboEdit) this.getView().getControl(OPERATION)).setComboItems(items);
            this.getModel().setValue(OPERATION, type.getDefaultOperation(items));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject meta = getMetaSchema();
        if (meta != null) {
            ((ComboEdit) this.getView().getControl(OPERATION)).setComboItems(ObjType.valueOf(meta.getString("type")).getComboList(meta));
        }
    }

    private DynamicObject getMetaSchema() {
        long id = D.l(this.getModel().getValue(META_SCHEMA + "_id"));
        // An id of 0 means no object is selected, so no load is attempted and callers receive
        // null.
        return id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
    }
}
