/*
 * Drives a dialog that configures one data-copy node of a service flow. It fills a combo with the
 * flow's data-copy resources, shows the chosen scheme's parameters in an entry grid, and hands the
 * edited settings back to the opening form. The editable custom param picks the mode. With it set,
 * beforeBindData reloads the flow record and merges saved parameter values into the scheme's
 * current parameter list. Without it, the form is view-only and renders the saved map as given.
 * Combo changes reload the grid through propertyChanged, variable fields are filled by a selector
 * dialog whose result arrives in closedCallBack, and a successful returndata operation sends
 * everything back through returnData.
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

public class DataCopyNodeEditorFormPlugin extends AbstractFormPlugin implements Const {
    private static final String PARAMS_VAR = "params_var";
    private static final String PARAMS_NAME = "params_name";
    private static final String PARAMS_ENTRY = "params_entry";
    private static final String DATA_COPY = "data_copy";
    private static final String ENTRY_ENTITY = "entryentity";


    /**
     * Fills the combo and grid from the custom params, choosing edit or view mode from the
     * editable param; title, src_var and tar_var are copied from the params in both modes.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            String flowId = D.s(params.get("flow"));
            // Edit mode reloads the flow record by id, so the combo lists the flow's current
            // resources rather than whatever the caller saved.
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
            loadSchema(flow, params);
        } else {
            // View mode locks the form and renders the saved data_copy map and params_entry list
            // exactly as passed in, without loading any stored record.
            this.getView().setStatus(OperationStatus.VIEW);
            viewSchema(params);
        }
        this.getModel().setValue("title", params.get("title"));
        this.getModel().setValue("src_var", params.get("src_var"));
        this.getModel().setValue("tar_var", params.get("tar_var"));
    }

    /**
     * 查看模式呈现集成方案
     *
     * @param params 参数
     */
    private void viewSchema(Map<String, Object> params) {
        Map<String, Object> schema = (Map<String, Object>) params.get(DATA_COPY);

        // A node saved without a scheme leaves the combo and grid empty, though the title and
        // variable fields are still set afterwards by beforeBindData.
        if (null == schema) return;

        String var = D.s(schema.get("var"));

        ComboEdit combo = getView().getControl(DATA_COPY);
        ComboItem item = new ComboItem();
        // The single combo item joins alias and saved name with " - ", e.g. alias dc1 and name
        // Orders give "dc1 - Orders"; edit mode captions use a bare hyphen instead.
        item.setCaption(new LocaleString(var + " - " + D.s(schema.get("name"))));
        item.setValue(var);
        combo.setComboItems(Collections.singletonList(item));
        this.getModel().setValue(DATA_COPY, var);
        // Rows come straight from the saved list, so values appear exactly as last returned even
        // if the scheme's definition has changed since.
        loadParams(((List<Map<String, Object>>) params.get(PARAMS_ENTRY)));
    }

    /**
     * Builds one combo item per flow resource of category isc_data_copy and remembers the item
     * whose alias equals the saved var. If there is a match, the grid is rebuilt from that
     * scheme's current parameters with the saved values merged in. If not, the combo value is set
     * to null and the grid keeps its bound rows.
     */
    private void loadSchema(DynamicObject flow, Map<String, Object> params) {
        Map<String, Object> schema = (Map<String, Object>) params.get(DATA_COPY);

        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Map<String, Object> existedSchema = null;
        List<ComboItem> items = new ArrayList<>(resources.size());

        ComboEdit combo = getView().getControl(DATA_COPY);

        for (DynamicObject resource : resources) {
            if ("isc_data_copy".equals(D.s(resource.get("res_category")))) {
                Map<String, Object> map = new HashMap<>();
                String resAlias = D.s(resource.get("res_alias"));
                ComboItem item = new ComboItem();
                // The caption is alias, hyphen and referenced record name, e.g. dc1-Orders, but
                // only the alias is stored as the value, so saved nodes refer to resources by
                // alias.
                item.setCaption(new LocaleString(resAlias + "-" + D.s(resource.get("res_ref.name"))));
                item.setValue(resAlias);
                items.add(item);

                map.put("var", resAlias);
                map.put("id", D.s(resource.get("res_ref.id")));

                // If several resources share the saved alias, the last one iterated wins.
                if (schema != null && resAlias.equals(schema.get("var"))) {
                    existedSchema = map;
                }
            }
        }
        this.getModel().setValue(DATA_COPY, null == existedSchema ? null : D.s(existedSchema.get("var")));
        combo.setComboItems(items);
        if (null != existedSchema) {
            List<Map<String, Object>> p = (List<Map<String, Object>>) params.get(PARAMS_ENTRY);
            // A saved node without params_entry is treated as having no earlier values, so nothing
            // is carried over.
            List<Map<String, Object>> existedParamList = p == null ? Collections.emptyList() : p;
            List<Map<String, Object>> dcParamsList = getDcParamsList(D.l(existedSchema.get("id")));
            refreshParams(existedParamList, dcParamsList);
        }
    }

    /**
     * 采用最新的集成方案和参数 从原方案取对应参数宣告的值
     */
    private void refreshParams(List<Map<String, Object>> existedParamList, List<Map<String, Object>> dcParamsList) {

        // Indexes the saved rows by params_name. When two rows have the same name, the later row
        // overwrites the earlier one.
        Map<String, Map<String, Object>> existed = new HashMap<>(existedParamList.size());
        for (Map<String, Object> map : existedParamList) {
            existed.put(D.s(map.get(PARAMS_NAME)), map);
        }
        // Only names in the current definition survive. A saved parameter missing from it is
        // dropped, and a new parameter keeps the params_var of its definition row. Example: saved
        // a=x and c=z against current a and b give rows a=x and b unchanged.
        for (Map<String, Object> map : dcParamsList) {
            String name = D.s(map.get(PARAMS_NAME));
            Map<String, Object> original = existed.get(name);
            if (null != original) {
                map.put(PARAMS_VAR, original.get(PARAMS_VAR));
            }
        }

        loadParams(dcParamsList);
    }

    /**
     * Replaces every grid row with one row per map, copying name, label, data type and params_var.
     * A list that CollectionUtils.isEmpty reports empty leaves the existing rows untouched, so
     * callers that need an empty grid clear it themselves.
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
                object.set(PARAMS_VAR, map.get(PARAMS_VAR));
            }
            getView().updateView(ENTRY_ENTITY);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the two variable fields and on vectorap, plus item clicks on the combo, are
        // routed to this plugin.
        addClickListeners("btnok", "src_var", "tar_var");
        addItemClickListeners(DATA_COPY);
        addClickListeners("vectorap");
    }

    /**
     * The variable fields open isc_sf_var_selector with the flow id and the clicked field's key.
     * vectorap opens the selected scheme's isc_data_copy record for viewing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        String dataCopy = null;

        if ("src_var".equals(key) || "tar_var".equals(key)) {
            Map<String, Object> param = new HashMap<>();
            param.put("flow_id", getView().getFormShowParameter().getCustomParam("flow"));
            // The key goes along so closedCallBack can tell which field the chosen variable
            // belongs to, because both fields share the get_property action id.
            param.put("key", key);
            FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "DataCopyNodeEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), param, "get_property");
        } else if ("vectorap".equals(key)) {
            // Nothing opens while the combo is empty. In view mode the id comes from the saved
            // data_copy map.
            if ((dataCopy = D.s(this.getModel().getValue(DATA_COPY))) != null) {
                Map<String, Object> schema = getSelectedSchema(dataCopy);
                FormOpener.showView(this, "isc_data_copy", schema.get("id"));
            }
        }
    }

    /**
     * In view mode any finished operation just closes the form. In edit mode a grid with no rows
     * shows a tip and blocks returning. Otherwise only a successful returndata operation returns
     * data.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if (!D.x(getView().getFormShowParameter().getCustomParam("editable"))) {
            getView().close();
            return;
        }

        if (getEntryCollection().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("该集成方案没有参数，请重新配置!", "DataCopyNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        // The null check on the operation result comes first, so a missing result never reaches
        // isSuccess.
        if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && evt.getOperateKey().equals("returndata")) {
            returnData();
        }
    }

    /**
     * Writes the edited values into the same custom params map the form was opened with, so keys
     * not set here, such as flow and editable, go back to the parent as received. The scheme is
     * stored as its id, name and var map and the grid rows as a list of maps, which is the shape
     * viewSchema and loadSchema read on the next open.
     */
    private void returnData() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("title",  getModel().getValue("title"));
        params.put("src_var",  getModel().getValue("src_var"));
        params.put("tar_var",  getModel().getValue("tar_var"));

        String dataCopy = D.s(getModel().getValue(DATA_COPY));
        params.put(DATA_COPY, getSelectedSchema(dataCopy));

        DynamicObjectCollection entryEntity = getEntryCollection();
        params.put(PARAMS_ENTRY, DynamicObjectUtil.objectCollection2List(entryEntity));

        this.getView().returnDataToParent(params);
        this.getView().close();
    }

    /**
     * Handles the variable selector's result. The returned key names the target field (src_var or
     * tar_var), and full_number becomes its value; a result that is not a Map changes nothing.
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
     * Reloads the chosen scheme's parameters when the combo value changes. Unlike loadSchema it
     * merges no saved values, so switching schemes starts from the definition's values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        if (DATA_COPY.equals(prop)) {
            String dataCopy = D.s(this.getModel().getValue(DATA_COPY));
            // Clearing the combo empties the grid explicitly, because loadParams ignores empty
            // input.
            if (dataCopy == null) {
                getEntryCollection().clear();
                getView().updateView(ENTRY_ENTITY);
                return;
            }
            Map<String, Object> schema = getSelectedSchema(dataCopy);
            List<Map<String, Object>> dcParamsList = getDcParamsList(schema.get("id"));
            // A scheme without parameters shows a warning and empties the grid; the loadParams
            // call that follows does nothing for the empty list.
            if (dcParamsList.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("该集成方案没有参数，请重新配置!", "DataCopyNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                getEntryCollection().clear();
                getView().updateView(ENTRY_ENTITY);
            }
            loadParams(dcParamsList);
        }
    }

    /**
     * Resolves an alias to a map of id, name and var. In view mode var is ignored and the saved
     * data_copy map is returned as is. In edit mode the flow is reloaded and the first resource
     * with that alias is used, whatever its category.
     */
    private Map<String, Object> getSelectedSchema(String var) {
        if (!D.x(getView().getFormShowParameter().getCustomParam("editable"))) {
            return (Map<String, Object>) getView().getFormShowParameter().getCustomParam(DATA_COPY);
        } else {
            long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
            DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
            for (DynamicObject res : resources) {
                if (var.equals(D.s(res.get("res_alias")))) {
                    Map<String, Object> map = new HashMap<>(4);
                    map.put("id", res.get("res_ref.id"));
                    // The name is read from the zh_CN locale of the referenced record's name.
                    map.put("name", res.get("res_ref.name.zh_CN"));
                    map.put("var", var);
                    return map;
                }
            }
            // When no resource matches, the result is an immutable empty map, so callers get no
            // id.
            return Collections.emptyMap();
        }
    }

    /**
     * Loads the param_entries rows of the isc_data_copy record and converts them to maps. An id
     * for which D.l gives 0 skips the load and returns an immutable empty list.
     */
    private List<Map<String, Object>> getDcParamsList(Object dataCopyId) {
        if (D.l(dataCopyId) == 0) {
            return Collections.emptyList();
        } else {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataCopyId, "isc_data_copy");
            DynamicObjectCollection paramEntries = obj.getDynamicObjectCollection("param_entries");
            return DynamicObjectUtil.objectCollection2List(paramEntries);
        }
    }

    /**
     * Reads the grid rows from the model's data entity, the same collection that loadParams fills
     * and returnData sends back.
     */
    private DynamicObjectCollection getEntryCollection() {
        return getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
    }
}
