/*
 * Edits one variable of a suspended service-flow process instance. `beforeBindData` fills the
 * `var` combo from the flow's variable definitions. Picking a variable makes `propertyChanged`
 * load its definition, its current runtime value and the instance's `modified_time` into the
 * model. Clicking `var_value` opens a large-text editor whose result comes back through
 * `closedCallBack` under action id `setVal`. The `update` operation writes the value through
 * `SfRuntimeUtil.updateVar` for the instance in the `proc_inst_id` custom parameter, passing the
 * `last_update_time` loaded earlier. It then reloads that time from the instance.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.util.SfRuntimeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;

public class SfEditVarFormPlugin extends AbstractFormPlugin {
    private static final String VAR = "var";
    private static final String VAR_NAME = "var_name";
    private static final String VAR_DESC = "var_desc";
    private static final String TYPE = "type";
    private static final String CATEGORY = "category";
    private static final String IS_ARRAY = "is_array";
    private static final String VAR_TYPE = "var_type";
    private static final String VAR_CATEGORY = "var_category";
    private static final String LAST_UPDATE_TIME = "last_update_time";
    private static final String MODIFIED_TIME = "modified_time";
    private static final String VAR_VALUE = "var_value";
    private static final String UPDATE = "update";
    private static final String SET_VAL = "setVal";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(UPDATE.equals(args.getOperateKey())) {
            try {
                update();
            } catch (Throwable e) {
                FormOpener.showErrorMessage(getView(),e);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, `click` would never be called for the `var_value` field.
        this.addClickListeners(new String[]{VAR_VALUE});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control src = (Control)evt.getSource();
        String key = src.getKey();
        if(VAR_VALUE.equals(key)) {
            try {
                Map<String,Object> params = new HashMap<String, Object>(2);
                // The current field text is handed to the editor as `largeTextValue`, so editing
                // starts from the existing value.
                params.put("largeTextValue", this.getModel().getValue(VAR_VALUE));
                FormOpener.showForm(this,"ide_largertextedit",ResManager.loadKDString("变量值", "SfEditVarFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),params,SET_VAL);
            } catch(Throwable e) {
                FormOpener.showErrorMessage(this.getView(),e);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // A null return means the editor was closed without returning text, so the field is left
        // as it was.
        if(SET_VAL.equals(evt.getActionId()) && evt.getReturnData()!=null) {
            this.getModel().setValue(VAR_VALUE, evt.getReturnData());
        }
    }

    private void update() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        long procInstId = D.l(params.get("proc_inst_id"));
        FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
        // The write is refused unless the loaded runtime is suspended; the tip tells the user that
        // only failed processes may have variables changed.
        if(!runtime.isSuspended()) {
            this.getView().showTipNotification(ResManager.loadKDString("只有失败状态的流程才允许修改变量", "SfEditVarFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            String varName = D.s(this.getModel().getValue(VAR_NAME));
            Object newVal = this.getModel().getValue(VAR_VALUE);
            // This is the instance's `modified_time` as captured when the variable was selected,
            // or after the last successful update, and it is passed to `updateVar` with the new
            // value.
            Timestamp lastUpdateTime = D.t(this.getModel().getValue(LAST_UPDATE_TIME));
            SfRuntimeUtil.updateVar(procInstId, varName, newVal, RequestContext.get(), lastUpdateTime);

            // Reloading `modified_time` after the write keeps `last_update_time` equal to the
            // stored value, so a following update sends the current timestamp.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(procInstId), "isc_sf_proc_inst", MODIFIED_TIME);
            this.getModel().setValue(LAST_UPDATE_TIME, obj.get(MODIFIED_TIME));
            this.getModel().setValue(VAR_VALUE, newVal);
            this.getView().showSuccessNotification(ResManager.loadKDString("变量值修改成功", "SfEditVarFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ComboEdit varCombo = (ComboEdit) this.getView().getControl(VAR);
        FlowRuntime runtime = SfRuntimeUtil.getFlowRuntime(this.getView());
        List<ComboItem> items =  constructComboItems(runtime);
        varCombo.setComboItems(items);
    }

    private List<ComboItem> constructComboItems(FlowRuntime runtime) {
        Map<String, ? extends Variable> variables = runtime.getFlow().getVariables();
        // The list is sized to the variable count, and one item is added per variable in the map's
        // iteration order.
        List<ComboItem> items = new ArrayList<>(variables.size());
        for(Map.Entry<String, ? extends Variable> varEntry : variables.entrySet()) {
            addItem(items, varEntry);
        }
        return items;
    }

    private void addItem(List<ComboItem> items, Map.Entry<String, ? extends Variable> varEntry) {
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(varEntry.getKey());
        Variable var = varEntry.getValue();
        // The caption joins title and key, e.g. title "Order" with key "orderNo" gives
        // "Order(orderNo)"; the key alone is the item value.
        comboItem.setCaption(new LocaleString(var.getTitle() + "("+varEntry.getKey()+")"));
        items.add(comboItem);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change of the `var` selection reloads the other fields, which keeps the
        // `setValue` calls inside `setModelVal` from retriggering this branch.
        if(name.equals(VAR)) {
            FlowRuntime runtime = SfRuntimeUtil.getFlowRuntime(this.getView());
            String varNumber = D.s(this.getModel().getValue(VAR));

            Variable variable = runtime.getFlow().getVariable(varNumber);
            setModelVal(runtime, variable);
        }
    }


    private void setModelVal(FlowRuntime runtime, Variable variable) {
        // The `define` attribute is expected to be a map holding `category`, `type` and
        // `is_array`.
        Map<String, Object> varDefine = (Map<String, Object>) variable.getAttribute("define");
        this.getModel().setValue(VAR_NAME, variable.getName());
        this.getModel().setValue(VAR_DESC, variable.getTitle());
        String varCategory = D.s(varDefine.get(CATEGORY));
        this.getModel().setValue(VAR_CATEGORY, varCategory.toLowerCase());
        this.getModel().setValue(VAR_TYPE, getVarTypeMeta(varDefine, varCategory));
        this.getModel().setValue(IS_ARRAY, varDefine.get(IS_ARRAY));
        Object varValue = runtime.get(variable.getName());
        // Strings are shown as they are, without JSON quoting; any other value is rendered as JSON
        // text by `Json.toString`.
        if(varValue instanceof String) {
            this.getModel().setValue(VAR_VALUE, varValue);
        } else {
            this.getModel().setValue(VAR_VALUE, Json.toString(varValue,true));
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(runtime.getId(), "isc_sf_proc_inst", MODIFIED_TIME);
        this.getModel().setValue(LAST_UPDATE_TIME, obj.get(MODIFIED_TIME));
    }

    private DynamicObject getVarTypeMeta(Map<String, Object> varDefine, String varCategory) {
        DynamicObject meta = null;
        // The category is matched case-insensitively against `VariableType` constant names. A
        // metadata schema is looked up by the numeric id in `type`. A simple value type is looked
        // up by its lowercased `type` as `number`. Any other category returns null, which clears
        // `var_type`.
        if(VariableType.isc_metadata_schema.name().equalsIgnoreCase(varCategory)) {
            meta = MetaDataSchema.get(D.l(varDefine.get(TYPE)));
        } else if(VariableType.isc_type_simple_value.name().equalsIgnoreCase(varCategory)) {
            String type = D.s(varDefine.get(TYPE));
            QFilter qFilter = new QFilter("number", "=" ,type.toLowerCase());
            meta = BusinessDataServiceHelper.loadSingleFromCache(VariableType.isc_type_simple_value.name(), new QFilter[]{qFilter});
        }
        return meta;
    }

}
