/*
 * Drives a dialog that binds one data-copy trigger of a service flow to a node. It lists the
 * flow's isc_data_copy_trigger resources in a combo, shows the chosen trigger's parameters in the
 * param_entry grid, and returns the edited settings to the opening form. With the editable custom
 * param set, beforeBindData reloads the flow and merges saved variables_value entries into the
 * trigger's current parameter list. Without it, the form is view-only and shows the saved
 * dc_trigger map and param_entries list as given. Combo changes reload the grid in
 * propertyChanged, execution_var and state_var are filled from a selector dialog handled in
 * closedCallBack, and a successful returndata operation packs the result in returnData.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyTriggerEditorFormPlugin extends AbstractFormPlugin implements Const {
    private static final String VARIABLES_VALUE = "variables_value";
    private static final String PARAMS_NAME = "params_name";
    private static final String PARAM_ENTRIES = "param_entries";
    private static final String DC_TRIGGER = "dc_trigger";
    /**
     * Key of the grid on this form; the trigger record's own parameter rows live in
     * params_entryentity instead.
     */
    private static final String ENTRY_ENTITY = "param_entry";


    /**
     * Fills the combo and grid from the custom params, choosing the mode from editable; title,
     * execution_var and state_var are copied from the params whichever mode applies.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            String flowId = D.s(params.get("flow"));
            // Edit mode reloads the flow so the combo reflects the flow's current trigger
            // resources.
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
            loadTrigger(flow, params);
        } else {
            // View mode locks the form and loads no stored record; everything shown comes from the
            // custom params.
            this.getView().setStatus(OperationStatus.VIEW);
            viewTrigger(params);
        }
        this.getModel().setValue("title", params.get("title"));
        this.getModel().setValue("execution_var", params.get("execution_var"));
        this.getModel().setValue("state_var", params.get("state_var"));
    }

    /**
     * 查看模式呈现启动方案
     *
     * @param params 参数
     */
    private void viewTrigger(Map<String, Object> params) {
        Map<String, Object> schema = (Map<String, Object>) params.get(DC_TRIGGER);

        // A node with no saved trigger leaves the combo and grid empty; the title and variable
        // fields are still set by beforeBindData.
        if (null == schema) return;

        String var = D.s(schema.get("var"));

        ComboEdit combo = getView().getControl(DC_TRIGGER);
        ComboItem item = new ComboItem();
        // The one combo item reads alias, " - ", saved name, e.g. t1 and Nightly give "t1 -
        // Nightly"; edit mode captions use a bare hyphen.
        item.setCaption(new LocaleString(var + " - " + D.s(schema.get("name"))));
        item.setValue(var);
        combo.setComboItems(Collections.singletonList(item));
        this.getModel().setValue(DC_TRIGGER, var);
        // Saved rows are shown unchanged, without checking them against the trigger's current
        // parameters.
        loadParams(((List<Map<String, Object>>) params.get(PARAM_ENTRIES)));
    }

    /**
     * Offers every flow resource of category isc_data_copy_trigger and looks for the one whose
     * alias equals the saved var. On a match, the grid is rebuilt from that trigger's current
     * parameters with saved values merged in. Without one, the combo value is set to null and no
     * rows are loaded.
     */
    private void loadTrigger(DynamicObject flow, Map<String, Object> params) {
        Map<String, Object> trigger = (Map<String, Object>) params.get(DC_TRIGGER);

        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Map<String, Object> existedTrigger = null;
        List<ComboItem> items = new ArrayList<>(resources.size());

        ComboEdit combo = getView().getControl(DC_TRIGGER);

        for (DynamicObject resource : resources) {
            if ("isc_data_copy_trigger".equals(D.s(resource.get("res_category")))) {
                Map<String, Object> map = new HashMap<>();
                String resAlias = D.s(resource.get("res_alias"));
                ComboItem item = new ComboItem();
                // The caption joins alias and referenced name with a hyphen, e.g. t1-Nightly; the
                // stored value is the alias alone, which is what later lookups match on.
                item.setCaption(new LocaleString(resAlias + "-" + D.s(resource.get("res_ref.name"))));
                item.setValue(resAlias);
                items.add(item);

                map.put("var", resAlias);
                map.put("id", D.s(resource.get("res_ref.id")));

                // With several resources on the same alias, the last one iterated is kept.
                if (trigger != null && resAlias.equals(trigger.get("var"))) {
                    existedTrigger = map;
                }
            }
        }
        this.getModel().setValue(DC_TRIGGER, null == existedTrigger ? null : D.s(existedTrigger.get("var")));
        combo.setComboItems(items);
        if (null != existedTrigger) {
            List<Map<String, Object>> p = (List<Map<String, Object>>) params.get(PARAM_ENTRIES);
            // A missing param_entries list means no earlier values exist to merge.
            List<Map<String, Object>> existedParamList = p == null ? Collections.emptyList() : p;
            List<Map<String, Object>> dcParamsList = getDcTriggersList(D.l(existedTrigger.get("id")));
            refreshParams(existedParamList, dcParamsList);
        }
    }

    /**
     * 采用最新的启动方案和参数 从原方案取对应参数宣告的值
     */
    private void refreshParams(List<Map<String, Object>> existedParamList, List<Map<String, Object>> dcTriggersList) {

        // Maps each saved row by params_name; a repeated name keeps the later row.
        Map<String, Map<String, Object>> existed = new HashMap<>(existedParamList.size());
        for (Map<String, Object> map : existedParamList) {
            existed.put(D.s(map.get(PARAMS_NAME)), map);
        }
        // Each current parameter takes the saved variables_value of the same name, if any. Saved
        // names absent from the current definition are dropped. Example: saved p=v1 and q=v2
        // against current p and r give p=v1 and r with its definition value.
        for (Map<String, Object> map : dcTriggersList) {
            String name = D.s(map.get(PARAMS_NAME));
            Map<String, Object> original = existed.get(name);
            if (null != original) {
                map.put(VARIABLES_VALUE, original.get(VARIABLES_VALUE));
            }
        }

        loadParams(dcTriggersList);
    }

    /**
     * Rebuilds the grid with one row per map, copying name, label, data type and variables_value.
     * If CollectionUtils.isEmpty reports the list empty, the current rows stay, so callers clear
     * the grid themselves when it must be emptied.
     */
    private void loadParams(List<Map<String, Object>> array) {
        if (!CollectionUtils.isEmpty(array)) {
            DynamicObjectCollection collection = getEntryCollection();
            collection.clear();
            for (Map<String, Object> map : array) {
                DynamicObject object = collection.addNew();
                object.set(PARAMS_NAME, map.get(PARAMS_NAME));
                object.set("params_label", map.get("params_label"));
                object.set("params_data_type", map.get("params_data_type"));
                object.set(VARIABLES_VALUE, map.get(VARIABLES_VALUE));
            }
            getView().updateView(ENTRY_ENTITY);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the two variable fields and vectorap for clicks and the combo for item clicks.
        addClickListeners("btnok", "execution_var", "state_var");
        addItemClickListeners(DC_TRIGGER);
        addClickListeners("vectorap");
    }

    /**
     * The variable fields open isc_sf_var_selector with the flow id and the field's key. vectorap
     * opens the chosen isc_data_copy_trigger record for viewing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        String dcTrigger = null;

        if ("execution_var".equals(key) || "state_var".equals(key)) {
            Map<String, Object> param = new HashMap<>();
            param.put("flow_id", getView().getFormShowParameter().getCustomParam("flow"));
            // Both fields use the action id get_property, so the key returned with the selection
            // is what routes the value to the right field.
            param.put("key", key);
            FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "DataCopyTriggerEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), param, "get_property");
        } else if ("vectorap".equals(key)) {
            // Does nothing while no trigger is selected. In view mode the id is taken from the
            // saved dc_trigger map.
            if ((dcTrigger  = D.s(this.getModel().getValue(DC_TRIGGER))) != null) {
                Map<String, Object> schema = getSelectedTrigger(dcTrigger);
                FormOpener.showView(this, "isc_data_copy_trigger", schema.get("id"));
            }
        }
    }

    /**
     * View mode closes the form after any operation. Edit mode refuses to return while the grid
     * has no rows, and otherwise returns only on a successful returndata operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if (!D.x(getView().getFormShowParameter().getCustomParam("editable"))) {
            getView().close();
            return;
        }

        if (getEntryCollection().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("该启动方案没有参数，请重新配置!", "DataCopyTriggerEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        // The null test on the result must come before isSuccess to avoid calling it on a missing
        // result.
        if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && evt.getOperateKey().equals("returndata")) {
            returnData();
        }
    }

    /**
     * Puts the edited values into the custom params map the form was opened with, so untouched
     * keys such as flow and editable travel back unchanged. dc_trigger holds the id, name and var
     * map and param_entries the grid rows as maps, which is the shape viewTrigger and loadTrigger
     * expect later.
     */
    private void returnData() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("title",  getModel().getValue("title"));
        params.put("execution_var",  getModel().getValue("execution_var"));
        params.put("state_var",  getModel().getValue("state_var"));

        String dcTrigger = D.s(getModel().getValue(DC_TRIGGER));
        params.put(DC_TRIGGER, getSelectedTrigger(dcTrigger));

        DynamicObjectCollection entryEntity = getEntryCollection();
        params.put(PARAM_ENTRIES, DynamicObjectUtil.objectCollection2List(entryEntity));

        this.getView().returnDataToParent(params);
        this.getView().close();
    }

    /**
     * Applies the selector's result. key is execution_var or state_var as sent in click, and
     * full_number is written into that field; a result that is not a Map is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if (action.equals("get_property")) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                String key = D.s(((Map<?, ?>) returnData).get("key"));
                String value = D.s(((Map<?, ?>) returnData).get("full_number"));
                getModel().setValue(key, value);
            }
        }
    }

    /**
     * Reloads parameters for a newly selected trigger straight from its definition, with no merge
     * of earlier values as loadTrigger does.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        if (DC_TRIGGER.equals(prop)) {
            String dcTrigger = D.s(this.getModel().getValue(DC_TRIGGER));
            // An empty combo clears the grid directly, since loadParams leaves rows alone for
            // empty input.
            if (dcTrigger == null) {
                getEntryCollection().clear();
                getView().updateView(ENTRY_ENTITY);
                return;
            }
            Map<String, Object> schema = getSelectedTrigger(dcTrigger);
            List<Map<String, Object>> dcTriggersList = getDcTriggersList(schema.get("id"));
            // A trigger with no parameters warns and empties the grid; loadParams then has nothing
            // to add.
            if (dcTriggersList.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("该启动方案没有参数，请重新配置!", "DataCopyTriggerEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                getEntryCollection().clear();
                getView().updateView(ENTRY_ENTITY);
            }
            loadParams(dcTriggersList);
        }
    }

    /**
     * Turns an alias into a map of id, name and var. View mode ignores var and hands back the
     * saved dc_trigger map. Edit mode reloads the flow and takes the first resource with that
     * alias, whatever its category.
     */
    private Map<String, Object> getSelectedTrigger(String var) {
        if (!D.x(getView().getFormShowParameter().getCustomParam("editable"))) {
            return (Map<String, Object>) getView().getFormShowParameter().getCustomParam(DC_TRIGGER);
        } else {
            long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
            DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
            for (DynamicObject res : resources) {
                // A null var matches no resource and so falls through to the empty map.
                if (var != null && var.equals(D.s(res.get("res_alias")))) {
                    Map<String, Object> map = new HashMap<>(3);
                    map.put("id", res.get("res_ref.id"));
                    // The name comes from the zh_CN locale of the referenced record's name.
                    map.put("name", res.get("res_ref.name.zh_CN"));
                    map.put("var", var);
                    return map;
                }
            }
            // An unmatched alias yields an immutable empty map, which carries no id.
            return Collections.emptyMap();
        }
    }

    /**
     * Reads the params_entryentity rows of the isc_data_copy_trigger record as maps. When D.l
     * gives 0 for the id, no record is loaded and an immutable empty list is returned.
     */
    private List<Map<String, Object>> getDcTriggersList(Object dataCopyId) {
        if (D.l(dataCopyId) == 0) {
            return Collections.emptyList();
        } else {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataCopyId, "isc_data_copy_trigger");
            DynamicObjectCollection paramEntries = obj.getDynamicObjectCollection("params_entryentity");
            return DynamicObjectUtil.objectCollection2List(paramEntries);
        }
    }

    /**
     * The param_entry rows of the model's data entity, the collection that loadParams fills and
     * returnData sends back.
     */
    private DynamicObjectCollection getEntryCollection() {
        return getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
    }
}
