/*
 * Backs an editor dialog for a data-loading node of a service flow. It fills the dialog from the
 * caller's custom parameters and lets the user pick a target integration object, a target
 * variable, one target action and candidate keys. When the dialog is editable and a flow id is
 * given, beforeBindData loads the flow record and builds the schema, action and variable combos
 * from the flow's resources and variables; otherwise it locks the view and shows only the saved
 * choices. After a successful btnok operation, returnData validates the model, writes it into the
 * same custom-parameter map and returns that map to the parent, possibly after a confirm dialog.
 * Action combo values follow the pattern number-type, which setTarActions splits to fill the
 * number and type columns.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.dc.DataCopyValidator;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Implements CellClickListener so it can be registered on the candidate-key and action grids; only
 * double-clicks on the candidate-key column have any effect.
 */
public class DataLoaderEditorFormPlugin extends AbstractFormPlugin implements Const, CellClickListener {
    /**
     * Key under which the child selector dialogs return the chosen field or variable name;
     * hasField also compares it with existing candidate keys to detect duplicates.
     */
    private static final String FULL_NUMBER = "full_number";
    private static final String RES_ALIAS = "res_alias";
    private static final String VAR_DESC = "var_desc";
    private static final String VAR = "var";
    private static final String VAR_NAME = "var_name";
    private static final String VAR_CATEGORY = "var_category";
    private static final String OUTPUT_FIELD_DESC = "output_field_desc";
    private static final String OUTPUT_FIELD_TYPE = "output_field_type";
    private static final String CANDIDATE_KEY = "candidate_key";
    private static final String CANDIDATE_KEYS = "candidate_keys";
    private static final String TAR_ACTION_TYPE = "tar_action_type";
    private static final String TAR_ACTION_NUMBER = "tar_action_number";
    private static final String TAR_ACTION_LABEL = "tar_action_label";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String ISC_TYPE_SIMPLE_VALUE = "isc_type_simple_value";
    private static final String ACTIONS = "actions";
    private static final String ISC_SERVICE_FLOW = "isc_service_flow";
    private static final String TAR_IDS_OUTPUT_VAR = "tar_ids_output_var";
    private static final String TAR_RESULTS_OUTPUT_VAR = "tar_results_output_var";
    private static final String TAR_VAR_VALUE = "tar_var_value";
    private static final String DATA_SCHEMA_VALUE = "data_schema_value";
    /**
     * Keys of the two vector icons beside the schema and target-variable fields; click matches
     * these literal keys to open the detail view of the selected integration object.
     */
    private static final String DATA_SCHEMA_LABEL = "vectorap";
    private static final String TAR_VAR_LABEL = "vectorap1";
    private static final String BATCH_SIZE = "batch_size";
    @SuppressWarnings("unused")
    private static final String TAR_ACTION_PARAMS = "tar_action_params";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // All input comes from the caller's custom parameters; returnData later fills in this same
        // map and returns it.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        long flowId = D.l(params.get("flow"));
        // Saved selections may arrive either as maps or as encoded strings; getMapFromParams turns
        // both into a map keyed by id, desc and either dsName or var.
        Map<String, String> dataSchemaValue = this.getMapFromParams(params, DATA_SCHEMA_VALUE, "dsName");
        Map<String, String> tarVarValue = this.getMapFromParams(params, TAR_VAR_VALUE, VAR);
        String outPutId = D.s(params.get(TAR_IDS_OUTPUT_VAR));
        String outPutResult = D.s(params.get(TAR_RESULTS_OUTPUT_VAR));
        boolean editable = D.x(params.get("editable"));
        // Only an editable dialog with a flow id loads the flow and offers every choice; otherwise
        // the view is locked and each combo holds just the saved value. initDataSchema must run
        // before setComboEdit, because setComboEdit reads the data_schema value that
        // initDataSchema sets.
        if (flowId != 0 && editable) {
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, ISC_SERVICE_FLOW);
            this.initDataSchema(dataSchemaValue, flow);
            this.setComboEdit(flow);
            this.initTarVar(tarVarValue, flow);
        } else {
            this.setViewStatus(dataSchemaValue, outPutId, tarVarValue);
        }
        // Runs in both modes, after the combos are set up, to fill the actions grid and the
        // candidate-key grid.
        this.loadParamEntity(params, editable);
        // The scalar settings are copied into the model exactly as passed, whatever the mode.
        this.getModel().setValue("proxy_user", params.get("proxy_user"));
        this.getModel().setValue("proxy_user_var", params.get("proxy_user_var"));
        this.getModel().setValue(TAR_IDS_OUTPUT_VAR, outPutId);
        this.getModel().setValue(TAR_RESULTS_OUTPUT_VAR, outPutResult);
        this.getModel().setValue("title", params.get("title"));
        this.getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        this.getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        this.getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
        this.getModel().setValue(BATCH_SIZE, params.get(BATCH_SIZE));

    }

    /**
     * Returns a map value as the same object, without copying it, and parses a string value.
     * Anything else, including a missing key, gives an empty map, so callers never get null from
     * here.
     */
    private Map<String, String> getMapFromParams(Map<String, Object> params, String key, String varName) {
        Map<String, String> map = new HashMap<>(3);
        Object obj = params.get(key);
        if (obj instanceof Map) {
            map = (Map<String, String>) obj;
        } else if (obj instanceof String) {
            map = getMapFromString(params, key, varName);
        }
        return map;
    }

    // Parses a value of the form "name(desc)$/id".
    private Map<String, String> getMapFromString(Map<String, Object> params, String key, String varName) {
        Map<String, String> map = new HashMap<>(3);
        String s = D.s(params.get(key));
        // Expects the $/ separator and a parenthesised description. For example, "orders(Sales
        // orders)$/42" gives id 42, name orders and desc Sales orders. The name is stored under
        // varName, so the same parser serves both dsName maps and var maps.
        String id = s.split("\\$/")[1];
        String front = s.split("\\$/")[0];
        String name = front.split("\\(")[0];
        // The description is taken between the first opening and the last closing parenthesis, so
        // nested parentheses survive: "a(b(c))$/1" gives desc b(c).
        String desc = front.substring(front.indexOf(40) + 1, front.lastIndexOf(41));
        map.put("id", id);
        map.put("desc", desc);
        map.put(varName, name);
        return map;
    }

    /**
     * Read-only display: sets VIEW status and gives each combo a single item built from the saved
     * value. This shows the stored alias or variable with its caption without loading the flow.
     */
    private void setViewStatus(Map<String, String> dataSchemaValue, String outPutId, Map<String, String> tarVar) {
        this.getView().setStatus(OperationStatus.VIEW);
        ComboEdit combo = (ComboEdit) this.getView().getControl("data_schema");
        ComboItem item = new ComboItem();
        String desc;
        if (dataSchemaValue != null) {
            String dsName = dataSchemaValue.get("dsName");
            desc = dataSchemaValue.get("desc");
            item.setCaption(new LocaleString(Util.getVarOrResName(desc, dsName)));
            item.setValue(dsName);
            combo.setComboItems(Collections.singletonList(item));
            this.getModel().setValue("data_schema", dsName);
        }

        if (tarVar != null) {
            combo = (ComboEdit) this.getView().getControl("tar_var");
            item = new ComboItem();
            String varName = tarVar.get(VAR);
            desc = tarVar.get("desc");
            item.setCaption(new LocaleString(Util.getVarOrResName(desc, varName)));
            item.setValue(varName);
            combo.setComboItems(Collections.singletonList(item));
            this.getModel().setValue("tar_var", varName);
        }

        this.getModel().setValue(TAR_IDS_OUTPUT_VAR, outPutId);
    }

    @SuppressWarnings("unchecked")
    private void loadParamEntity(Map<String, Object> params, boolean editable) {
        List<Map<String, Object>> actions = (List) params.get(ACTIONS);
        Map<String, String> dataSchemaValue = this.getMapFromParams(params, DATA_SCHEMA_VALUE, "dsName");
        this.setParamEntity(params, editable, actions, dataSchemaValue);
        List<Map<String, Object>> candidateKeys = (List) params.get("candidateKeys");
        if (candidateKeys != null) {
            if (candidateKeys.size() == 0 && editable) {
                this.addEmptyCankeysRow();
            } else {
                this.setCandidates(candidateKeys);
            }
        }
    }

    /**
     * Needs the flow to resolve the schema alias. When no flow id can be found, it shows a tip and
     * leaves the action grid as it is.
     */
    private void setParamEntity(Map<String, Object> params, boolean editable, List<Map<String, Object>> actions, Map<String, String> dataSchemaValue) {
        if (dataSchemaValue != null) {
            long flowId = this.getFlowId(params, editable);
            if (flowId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("相应流程在系统中不存在。", "DataLoaderEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            this.innerSetParamEntitiy(editable, actions, dataSchemaValue, flowId);
        }
    }

    /**
     * An editable dialog receives the draft flow id directly. A read-only one reads the flow id
     * from the flow field of the isc_service_flow_r record named by released_id. Without
     * released_id the result stays 0, and the caller reports the flow as missing.
     */
    private long getFlowId(Map<String, Object> params, boolean editable) {
        long flowId = 0L;
        if (editable) {
            flowId = D.l(params.get("flow"));
        } else {
            long released_id = D.l(params.get("released_id"));
            if (released_id != 0L) {
                DynamicObject rFlow = BusinessDataServiceHelper.loadSingle(released_id, "isc_service_flow_r");
                flowId = D.l(rFlow.get("flow"));
            }
        }

        return flowId;
    }

    /**
     * Resolves the saved alias to a schema record through the flow's resources. The schema is
     * needed because setTargetActions turns saved combo values back into captions. If no schema
     * resource carries the alias, or no actions list was passed, the action grid is not touched.
     */
    private void innerSetParamEntitiy(boolean editable, List<Map<String, Object>> actions, Map<String, String> dataSchemaValue, long flowId) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        String dsName = dataSchemaValue.get("dsName");
        if (dsName != null) {
            long schemaId = D.l(getResDsByName(flow, dsName));
            DynamicObject schema = schemaId != 0L ? BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema") : null;
            if (schema != null && actions != null) {
                if (actions.size() == 0 && editable) {
                    this.addEmptyActionsRow();
                } else {
                    this.setTargetActions(actions, schema);
                }
            }
        }

    }

    /**
     * Replaces the action grid with one empty row; the label is set to null so that the combo
     * starts unselected.
     */
    private void addEmptyActionsRow() {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ACTIONS);
        collection.clear();
        DynamicObject object = collection.addNew();
        object.set(TAR_ACTION_LABEL, null);
        object.set(TAR_ACTION_NUMBER, "");
        object.set(TAR_ACTION_TYPE, "");
        object.set("tar_action_params", "");
        this.getView().updateView(ACTIONS);
    }

    /**
     * Replaces the candidate-key grid with one empty row, with a null key and empty type and
     * description.
     */
    private void addEmptyCankeysRow() {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("candidate_keys");
        collection.clear();
        DynamicObject object = collection.addNew();
        object.set("candidate_key", null);
        object.set(OUTPUT_FIELD_TYPE, "");
        object.set(OUTPUT_FIELD_DESC, "");
        this.getView().updateView("candidate_keys");
    }

    /**
     * Rebuilds the action grid from the saved maps, one row per map in list order. The label
     * column gets the caption that matches the saved combo value, or the raw value when the schema
     * no longer offers it.
     */
    private void setTargetActions(List<Map<String, Object>> actions, DynamicObject schema) {
        List<ComboItem> comboItems = this.getComboItems(schema);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ACTIONS);
        collection.clear();
        Iterator iterator = actions.iterator();

        while (iterator.hasNext()) {
            Map<String, Object> action = (Map) iterator.next();
            DynamicObject object = collection.addNew();
            object.set(TAR_ACTION_LABEL, this.getCaption(comboItems, D.s(action.get(TAR_ACTION_LABEL))));
            object.set(TAR_ACTION_NUMBER, action.get(TAR_ACTION_NUMBER));
            object.set(TAR_ACTION_TYPE, action.get(TAR_ACTION_TYPE));
            object.set("tar_action_params", action.get("tar_action_params"));
        }

        this.getView().updateView(ACTIONS);
    }

    /**
     * Linear search that returns the caption of the first item whose value equals the given value,
     * or the value itself if none matches. Every item needs a non-null value, since equals is
     * called on it.
     */
    private String getCaption(List<ComboItem> list, String value) {
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            ComboItem item = (ComboItem) iterator.next();
            if (item.getValue().equals(value)) {
                return D.s(item.getCaption());
            }
        }

        return value;
    }

    /**
     * Clears and then refills the candidate-key grid, taking the key, type and description columns
     * from each saved map. An empty list leaves the grid with no rows.
     */
    private void setCandidates(List<Map<String, Object>> candidateKeys) {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("candidate_keys");
        collection.clear();
        Iterator iterator = candidateKeys.iterator();

        while (iterator.hasNext()) {
            Map<String, Object> action = (Map) iterator.next();
            DynamicObject object = collection.addNew();
            object.set("candidate_key", action.get("candidate_key"));
            object.set(OUTPUT_FIELD_TYPE, action.get(OUTPUT_FIELD_TYPE));
            object.set(OUTPUT_FIELD_DESC, action.get(OUTPUT_FIELD_DESC));
        }

        this.getView().updateView("candidate_keys");
    }

    @Override
    public void registerListener(EventObject e) {
        // The click listeners cover the variable pickers, the two vector icons and the retry
        // script fields, and click dispatches on the control key. Both grids get this plugin as
        // their cell listener. tar_action_params is registered separately, so clicks on that entry
        // field also reach click.
        super.registerListener(e);
        this.addClickListeners(new String[]{"tar_results_output_var", "tar_ids_output_var", "vectorap", "vectorap1", "proxy_user_var", "wait_for_premise", "wait_for_on_failed"});
        EntryGrid mappingEntries = (EntryGrid) this.getView().getControl("candidate_keys");
        mappingEntries.addCellClickListener(this);
        EntryGrid filterEntries = (EntryGrid) this.getView().getControl(ACTIONS);
        filterEntries.addCellClickListener(this);
        addClickListeners(new String[]{"tar_action_params"});
    }

    /**
     * Offers as target variables only the flow variables whose category is isc_metadata_schema,
     * captioned from their description and name. The saved variable is reselected only if a
     * variable of that name still exists. Example: the saved var is orders but the flow now has
     * only customers, so tar_var becomes null.
     */
    private void initTarVar(Map<String, String> tarVarValue, DynamicObject flow) {
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        List<ComboItem> items = new ArrayList(variables.size());
        Object currentId = null;
        ComboEdit combo = (ComboEdit) this.getView().getControl("tar_var");
        Iterator iterator = variables.iterator();

        while (iterator.hasNext()) {
            DynamicObject variable = (DynamicObject) iterator.next();
            if ("isc_metadata_schema".equals(variable.get("var_category"))) {
                String varDesc = D.s(variable.get("var_desc"));
                String varName = D.s(variable.get("var_name"));
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
                item.setValue(varName);
                items.add(item);
                if (tarVarValue != null && varName.equals(tarVarValue.get(VAR))) {
                    currentId = tarVarValue;
                }
            }
        }

        // The model value is set before the combo items are replaced. The two stay consistent
        // because the value is either null or the value of one of the new items.
        this.getModel().setValue("tar_var", currentId != null ? ((Map) currentId).get(VAR) : null);
        combo.setComboItems(items);
    }

    /**
     * Follows the same pattern as initTarVar, over the flow's resources. Only isc_metadata_schema
     * resources become items, valued by their alias and captioned from the referenced object's
     * name. The saved alias is kept only if one of these resources still carries it; otherwise
     * data_schema becomes null.
     */
    private void initDataSchema(Map<String, String> dataSchemaValue, DynamicObject flow) {
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        List<ComboItem> items = new ArrayList(resources.size());
        ComboEdit combo = (ComboEdit) this.getView().getControl("data_schema");
        Object currentId = null;
        Iterator iterator = resources.iterator();

        while (iterator.hasNext()) {
            DynamicObject resource = (DynamicObject) iterator.next();
            if ("isc_metadata_schema".equals(D.s(resource.get("res_category")))) {
                String desc = D.s(resource.get("res_ref.name"));
                String resAlias = D.s(resource.get("res_alias"));
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(Util.getVarOrResName(desc, resAlias)));
                item.setValue(resAlias);
                items.add(item);
                if (dataSchemaValue != null && resAlias.equals(dataSchemaValue.get("dsName"))) {
                    currentId = dataSchemaValue;
                }
            }
        }

        this.getModel().setValue("data_schema", currentId != null ? ((Map) currentId).get("dsName") : null);
        combo.setComboItems(items);
    }

    /**
     * Handles three kinds of change. A new data_schema rebuilds the action choices and resets both
     * grids, since the old rows belong to the previous object. A new action label fills its row's
     * number and type. A batch_size change that crosses 1 clears an output variable.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("data_schema".equals(prop)) {
            this.setComboEdit(changeSet);
            this.resetEntries();
        }

        if ("tar_action_label".equals(prop)) {
            this.setTarActions(e);
        } else if (changeSet.length > 0 && "batch_size".equals(prop)) {
            long oldSize = D.l(changeSet[0].getOldValue());
            long newSize = D.l(changeSet[0].getNewValue());
            String tar_ids = D.s(this.getModel().getValue(TAR_IDS_OUTPUT_VAR));
            String tar_results = D.s(this.getModel().getValue(TAR_RESULTS_OUTPUT_VAR));
            if (oldSize <= 1L && newSize > 1L && tar_ids != null) {
                this.getModel().setValue(TAR_IDS_OUTPUT_VAR, (Object) null);
                this.getView().showTipNotification(ResManager.loadKDString("目标单输出变量发生了变化，请重新设置。", "DataLoaderEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), 3000);
            } else if (oldSize > 1L && newSize <= 1L && tar_results != null) {
                this.getModel().setValue(TAR_RESULTS_OUTPUT_VAR, (Object) null);
                this.getView().showTipNotification(ResManager.loadKDString("目标单输出变量发生了变化，请重新设置。", "DataLoaderEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), 3000);
            }

        }
    }

    /**
     * Leaves exactly one blank row in each grid so the user can start over under the new object;
     * the null checks skip a grid the entity does not have.
     */
    private void resetEntries() {
        DynamicObjectCollection actions = this.getModel().getDataEntity(true).getDynamicObjectCollection(ACTIONS);
        DynamicObjectCollection candidateKeys = this.getModel().getDataEntity(true).getDynamicObjectCollection("candidate_keys");
        if (actions != null) {
            actions.clear();
            actions.addNew();
        }

        if (candidateKeys != null) {
            candidateKeys.clear();
            candidateKeys.addNew();
        }

        this.getView().updateView(ACTIONS);
        this.getView().updateView("candidate_keys");
    }

    /**
     * Works on the row named by the first change entry. A cleared label also empties that row's
     * number, type and parameters.
     */
    private void setTarActions(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject row = this.getModel().getEntryRowEntity(ACTIONS, changeSet[0].getRowIndex());
        IDataStorage dataStorage = row.getDataStorage();
        if (StringUtil.isEmpty(row.getString(TAR_ACTION_LABEL))) {
            row.set(TAR_ACTION_NUMBER, "");
            row.set(TAR_ACTION_TYPE, "");
            row.set("tar_action_params", "");
            this.getView().updateView(ACTIONS, changeSet[0].getRowIndex());
        } else {
            // The combo value is read through the combo's property from the row's data storage and
            // split at the hyphen: "_UPDATE-update" gives number _UPDATE and type update. The
            // parameters are kept when another action is picked.
            ComboEdit combo = (ComboEdit) this.getView().getControl(TAR_ACTION_LABEL);
            IDataEntityProperty property = combo.getProperty();
            String localValue = D.s(dataStorage.getLocalValue(property));
            if (!StringUtil.isEmpty(localValue)) {
                // Combo values are encoded as "number-type".
                String[] split = localValue.split("-");
                row.set(TAR_ACTION_NUMBER, split[0]);
                row.set(TAR_ACTION_TYPE, split[1]);
            }

            this.getView().updateView(ACTIONS, changeSet[0].getRowIndex());
        }
    }

    /**
     * Rebuilds the action combo after data_schema changes, and an emptied field removes all
     * choices. Otherwise it loads the flow from the custom parameters and resolves the alias. The
     * items are replaced only when there is a change entry, the resolved id gives a nonzero D.l
     * result and the id differs from the change's old value; in every other case the previous
     * items stay.
     */
    private void setComboEdit(ChangeData[] changeSet) {
        String schemaField = D.s(this.getModel().getValue("data_schema"));
        ComboEdit combo = (ComboEdit) this.getView().getControl(TAR_ACTION_LABEL);
        if (StringUtil.isEmpty(schemaField)) {
            combo.setComboItems((List) null);
        } else {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            long flowId = D.l(params.get("flow"));
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
            String schemaId = getResDsByName(flow, schemaField);
            if (changeSet.length > 0 && D.l(schemaId) != 0 && !schemaId.equals(changeSet[0].getOldValue())) {
                DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema");
                List<ComboItem> items = this.getComboItems(schema);
                combo.setComboItems(items);
            }
        }
    }

    /**
     * Initial variant, called by beforeBindData with an already loaded flow. It fills the action
     * combo from the schema behind the current data_schema alias and does nothing when the alias
     * is empty or resolves to no schema.
     */
    private void setComboEdit(DynamicObject flow) {
        String schemaField = D.s(this.getModel().getValue("data_schema"));
        if (!StringUtil.isEmpty(schemaField)) {
            String schemaId = getResDsByName(flow, schemaField);
            if (D.l(schemaId) != 0L) {
                DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema");
                List<ComboItem> items = this.getComboItems(schema);
                ComboEdit combo = (ComboEdit) this.getView().getControl(TAR_ACTION_LABEL);
                combo.setComboItems(items);
            }
        }
    }

    /**
     * Returns, as a string, the referenced object id of the first isc_metadata_schema resource
     * whose alias equals schemaField, or an empty string when none matches.
     */
    private static String getResDsByName(DynamicObject flow, String schemaField) {
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Iterator iterator = resources.iterator();

        while (iterator.hasNext()) {
            DynamicObject resource = (DynamicObject) iterator.next();
            if ("isc_metadata_schema".equals(resource.get("res_category")) && schemaField.equals(resource.get("res_alias"))) {
                return resource.getString("res_ref.id");
            }
        }

        return "";
    }

    /**
     * Variable counterpart of getResDsByName: it matches isc_metadata_schema variables by name and
     * returns the id of the variable's type, or an empty string when none matches.
     */
    private static String getVarDsByName(DynamicObject flow, String schemaField) {
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        Iterator iterator = variables.iterator();

        while (iterator.hasNext()) {
            DynamicObject variable = (DynamicObject) iterator.next();
            if ("isc_metadata_schema".equals(variable.get("var_category")) && schemaField.equals(variable.get("var_name"))) {
                return variable.getString("var_type.id");
            }
        }

        return "";
    }

    /**
     * Builds the action choices with values of the form number-type. A TABLE schema first gets
     * built-in save, insert and update entries, then each operation row adds its own entry, except
     * insert rows on a table. Example: a TABLE with the operations insert and audit gives the
     * three built-ins plus audit. A TABLE without operations gives the three built-ins plus
     * _DELETE-delete.
     */
    private List<ComboItem> getComboItems(DynamicObject schema) {
        List<ComboItem> items = new ArrayList();
        boolean isTable = schema.getString("type").equals("TABLE");
        if (isTable) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 保存）", "DataLoaderEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0])), "_SAVE-save"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 新增）", "DataLoaderEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0])), "_INSERT-insert"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 修改）", "DataLoaderEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0])), "_UPDATE-update"));
        }

        boolean hasOperations = false;
        Iterator iterator = ((DynamicObjectCollection) schema.get("op_entryentity")).iterator();

        while (iterator.hasNext()) {
            DynamicObject p = (DynamicObject) iterator.next();
            String op_type = p.getString("op_type");
            String op_number = p.getString("op_number");
            String op_label = p.getString("op_label");
            // Set for every operation row, including a skipped insert, so a table whose only
            // operation is insert still gets no delete entry.
            hasOperations = true;
            if (!isTable || !"insert".equals(op_type)) {
                items.add(new ComboItem(new LocaleString(op_label), op_number + "-" + op_type));
            }
        }

        if (isTable && !hasOperations) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 删除）", "DataLoaderEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0])), "_DELETE-delete"));
        }

        return items;
    }

    /**
     * Dispatches on the control key. Each of the four text fields opens the variable selector with
     * the flow and its own key, under a distinct callback id that closedCallBack matches. The
     * retry script fields open only in an editable dialog. The vector icons open the detail view
     * of the chosen object or target variable.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
        if (src instanceof TextEdit) {
            String key = ((TextEdit) src).getKey();
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            long flowId = D.l(params.get("flow"));
            Map param;
            if ("tar_ids_output_var".equals(key)) {
                param = new HashMap();
                param.put("flow_id", flowId);
                param.put("key", key);
                FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "DataLoaderEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), param, "set_tarIds_property");
            } else if ("tar_results_output_var".equals(key)) {
                param = new HashMap();
                param.put("flow_id", flowId);
                param.put("key", key);
                FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "DataLoaderEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), param, "set_tarResults_property");
            } else if ("proxy_user_var".equals(key)) {
                param = new HashMap();
                param.put("flow_id", flowId);
                param.put("key", key);
                FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "DataLoaderEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), param, "set_proxy_var");
            } else if ("tar_action_params".equals(key)) {
                param = new HashMap();
                // This branch passes the raw flow custom parameter, while the other selector
                // branches pass the flowId read from it.
                param.put("flow_id", this.getView().getFormShowParameter().getCustomParam("flow"));
                param.put("key", "tar_action_params");
                FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择变量", "DataLoaderEditorFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]), param, "tar_action_params");
            } else if (editable && ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))) {
                ScriptTextUtil.openRetryScriptForm(this.getModel().getValue(key), this, key, key);
            }
        } else if (src instanceof Vector) {
            String key = ((Control) src).getKey();
            if ("vectorap".equals(key)) {
                this.showMetaDetails("data_schema", ResManager.loadKDString("请选择集成对象！", "DataLoaderEditorFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
            } else if ("vectorap1".equals(key)) {
                this.showMetaDetails("tar_var", ResManager.loadKDString("请选择目标数据！", "DataLoaderEditorFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }

    }

    /**
     * A read-only dialog closes after any operation without returning data. An editable one
     * proceeds to returnData only after a successful btnok; any other operation leaves it open.
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if (!D.x(this.getView().getFormShowParameter().getCustomParam("editable"))) {
            this.getView().close();
        } else {
            if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && evt.getOperateKey().equals("btnok")) {
                this.returnData();
            }

        }
    }

    /**
     * Collects the model into the custom-parameter map and then validates in order: the results
     * variable's type, at most one action row, non-empty keys for ENTITY and TABLE objects, and
     * the DataCopyValidator key check. A failure shows a message and returns without closing, but
     * keeps the values already written to the map. Only when every check passes is the map
     * returned and the dialog closed.
     */
    private void returnData() {
        String title = D.s(this.getModel().getValue("title"));
        String dataSchema = D.s(this.getModel().getValue("data_schema"));
        String tarVar = D.s(this.getModel().getValue("tar_var"));
        int batchSize = D.i(this.getModel().getValue(BATCH_SIZE));
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        params.put("title", title);
        params.put("proxy_user_var", D.s(this.getModel().getValue("proxy_user_var")));
        params.put("proxy_user", this.getModel().getValue("proxy_user"));
        params.put(TAR_IDS_OUTPUT_VAR, D.s(this.getModel().getValue(TAR_IDS_OUTPUT_VAR)));
        String tarResults = D.s(this.getModel().getValue(TAR_RESULTS_OUTPUT_VAR));
        long flowId = D.l(params.get("flow"));
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        Iterator iterator = variables.iterator();

        DynamicObject next;
        // Checks only the flow variable named like the chosen results variable. It must be a
        // simple-value variable of type variant with is_array set. A name that matches no variable
        // passes unchecked.
        while (iterator.hasNext()) {
            next = (DynamicObject) iterator.next();
            if (tarResults != null && tarResults.equals(next.get("var_name"))) {
                if (!"isc_type_simple_value".equals(next.get(VAR_CATEGORY)) || !"variant".equals(next.get("var_type.number")) || !D.x(next.get("is_array"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("批量目标单输出变量：变量类别必须是简单值的“任意值”数据类型，且需要勾选“多值”。", "DataLoaderEditorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                break;
            }
        }

        params.put(TAR_RESULTS_OUTPUT_VAR, tarResults);
        Map<String, Object> selectedSchema = this.getSelectedSchema(dataSchema);
        params.put(DATA_SCHEMA_VALUE, selectedSchema);
        params.put(TAR_VAR_VALUE, this.getSelectedVar(tarVar));
        params.put("data_schema", dataSchema);
        params.put("tar_var", tarVar);
        params.put(BATCH_SIZE, batchSize);
        DynamicObjectCollection actions = this.getModel().getEntryEntity(ACTIONS);
        DynamicObjectCollection candidateKeys = this.getModel().getEntryEntity("candidate_keys");
        // Blank candidate-key rows are deleted from the model first, so they neither reach the
        // parent nor count in the emptiness check below.
        this.clearNoDataRow(candidateKeys, CANDIDATE_KEY, "candidate_keys");
        List<Map<String, Object>> list = this.getActionsList(actions);
        // Action rows are counted as they are, so even a blank second row blocks the return.
        if (list.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("加载节点当前仅支持单操作！", "DataLoaderEditorFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            params.put(ACTIONS, list);
            List<Map<String, Object>> candidateKeysList = this.getCandidateKeysList(candidateKeys);
            params.put("save_state_on_success", this.getModel().getValue("save_state_on_success"));
            params.put("wait_for_on_failed", this.getModel().getValue("wait_for_on_failed"));
            params.put("wait_for_premise", this.getModel().getValue("wait_for_premise"));
            params.put("candidateKeys", candidateKeysList);
            String schemaId = getResDsByName(flow, dataSchema);
            // The type check and the key validation run only when the alias resolves to a schema.
            // The schema itself is loaded from cache by the id in selectedSchema, which comes from
            // the same resource.
            if (D.l(schemaId) > 0L) {
                DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(D.l(selectedSchema.get("id")), "isc_metadata_schema");
                String type = schema.getString("type");
                if (("ENTITY".equals(type) || "TABLE".equals(type)) && candidateKeysList.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("目标集成对象类型为实体或数据表时，候选键不允许为空！", "DataLoaderEditorFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
                    // A blank row is added back so the user has a row to double-click when picking
                    // a key.
                    DynamicObject item = candidateKeys.addNew();
                    item.set("candidate_key", "");
                    item.set(OUTPUT_FIELD_TYPE, "");
                    item.set(OUTPUT_FIELD_DESC, "");
                    this.getView().updateView("candidate_keys");
                    return;
                }

                try {
                    DataCopyValidator validator = new DataCopyValidator(this, this.getModel(), this.getView());
                    validator.checkCandidateKey(D.l(schemaId), validator.getEntryCandidateKeys("candidate_keys", "candidate_key"));
                } catch (Exception e) {
                    this.getView().cacheFormShowParameter();
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("checkCandidateKey", this);
                    this.getView().showConfirm(String.format(ResManager.loadKDString("%s，请确认是否继续保存？", "DataLoaderEditorFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]), StringUtil.getCascadeMessage(e)), MessageBoxOptions.YesNo, confirmCallBacks);
                    return;
                }
            }

            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    /**
     * Finishes the save that a failed candidate-key check deferred. On Yes it returns the custom
     * parameters filled by returnData and closes; on No the dialog stays open for edits.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getResult() == MessageBoxResult.Yes) {
            String callback = evt.getCallBackId();
            if ("checkCandidateKey".equals(callback)) {
                Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                this.getView().returnDataToParent(params);
                this.getView().close();
            }
        }

    }

    /**
     * Finds the isc_metadata_schema variable with the given name and returns id, desc and var
     * entries, the keys that getMapFromParams and setViewStatus read back on reopening. Returns an
     * immutable empty map when nothing matches. varName must not be null, since equals is called
     * on it.
     */
    private Map<String, Object> getSelectedVar(String varName) {
        long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        Iterator iterator = variables.iterator();

        DynamicObject var;
        do {
            if (!iterator.hasNext()) {
                return Collections.emptyMap();
            }

            var = (DynamicObject) iterator.next();
        } while (!"isc_metadata_schema".equals(var.get(VAR_CATEGORY)) || !varName.equals(D.s(var.get("var_name"))));

        Map<String, Object> map = new HashMap(3);
        map.put("id", var.get("var_type.id"));
        map.put("desc", var.get(VAR_DESC));
        map.put(VAR, varName);
        return map;
    }

    /**
     * Resource counterpart of getSelectedVar. The map holds the referenced object's id, its zh_CN
     * name as desc and the alias as dsName, or is empty when no resource matches;
     * innerSetParamEntitiy and setViewStatus later read dsName and desc from it.
     */
    private Map<String, Object> getSelectedSchema(String dsName) {
        long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Iterator iterator = resources.iterator();

        DynamicObject resource;
        do {
            if (!iterator.hasNext()) {
                return Collections.emptyMap();
            }

            resource = (DynamicObject) iterator.next();
        } while (!"isc_metadata_schema".equals(resource.get("res_category")) || !dsName.equals(D.s(resource.get(RES_ALIAS))));

        Map<String, Object> map = new HashMap(3);
        map.put("id", resource.get("res_ref.id"));
        map.put("desc", D.s(resource.get("res_ref.name.zh_CN")));
        map.put("dsName", dsName);
        return map;
    }

    /**
     * Deletes, through the model, every row whose check field is empty. After a deletion the index
     * steps back so the row that lands in that slot is checked as well; without this, the second
     * of two adjacent blank rows would survive.
     */
    private void clearNoDataRow(DynamicObjectCollection entity, String checkField, String entityName) {
        for (int i = 0; i < entity.size(); ++i) {
            if (StringUtil.isEmpty(((DynamicObject) entity.get(i)).getString(checkField))) {
                this.getModel().deleteEntryRow(entityName, i);
                --i;
            }
        }

    }

    /**
     * In an editable dialog, the id is resolved from the current model value through the flow's
     * resources or variables, and nothing opens unless it gives a positive id; an empty selection
     * shows message s. In a read-only dialog, the id comes from the saved map in the custom
     * parameters, and a non-map value shows a tip.
     */
    private void showMetaDetails(String key, String s) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            String value = D.s(this.getModel().getValue(key));
            if (value != null && !value.isEmpty()) {
                long flowId = D.l(params.get("flow"));
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
                String dsId = null;
                if ("data_schema".equals(key)) {
                    dsId = getResDsByName(flow, value);
                } else if ("tar_var".equals(key)) {
                    dsId = getVarDsByName(flow, value);
                }

                if (D.l(dsId) <= 0L) {
                    return;
                }

                FormOpener.showView(this, "isc_metadata_schema", dsId);
            } else {
                this.getView().showMessage(s);
            }
        } else if ("tar_var".equals(key)) {
            Object tarVarValue = params.get(TAR_VAR_VALUE);
            if (tarVarValue instanceof Map) {
                Object id = ((Map) tarVarValue).get("id");
                FormOpener.showView(this, "isc_metadata_schema", id);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("目标数据变量为空或者数据格式不是Map！", "DataLoaderEditorFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
            }
        } else if ("data_schema".equals(key)) {
            Object dataSchema = params.get(DATA_SCHEMA_VALUE);
            if (dataSchema instanceof Map) {
                Object id = ((Map) dataSchema).get("id");
                FormOpener.showView(this, "isc_metadata_schema", id);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("目标集成对象为空或者数据格式不是Map！", "DataLoaderEditorFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Copies each candidate-key row into a map with key, type and description; an empty grid gives
     * an immutable empty list.
     */
    private List<Map<String, Object>> getCandidateKeysList(DynamicObjectCollection candidateKeys) {
        List<Map<String, Object>> list = new ArrayList();
        if (candidateKeys.isEmpty()) {
            return Collections.emptyList();
        } else {
            Iterator iterator = candidateKeys.iterator();

            while (iterator.hasNext()) {
                DynamicObject candidateKey = (DynamicObject) iterator.next();
                Map<String, Object> map = new HashMap();
                map.put("candidate_key", candidateKey.get("candidate_key"));
                map.put(OUTPUT_FIELD_TYPE, candidateKey.get(OUTPUT_FIELD_TYPE));
                map.put(OUTPUT_FIELD_DESC, candidateKey.get(OUTPUT_FIELD_DESC));
                list.add(map);
            }

            return list;
        }
    }

    /**
     * Copies every action row, blank or not, into a map with label, number, type and parameters;
     * loadParamEntity reads this list back when the dialog reopens.
     */
    private List<Map<String, Object>> getActionsList(DynamicObjectCollection actions) {
        List<Map<String, Object>> list = new ArrayList();
        Iterator iterator = actions.iterator();

        while (iterator.hasNext()) {
            DynamicObject action = (DynamicObject) iterator.next();
            Map<String, Object> map = new HashMap();
            map.put(TAR_ACTION_LABEL, action.get(TAR_ACTION_LABEL));
            map.put(TAR_ACTION_NUMBER, action.get(TAR_ACTION_NUMBER));
            map.put(TAR_ACTION_TYPE, action.get(TAR_ACTION_TYPE));
            map.put("tar_action_params", action.get("tar_action_params"));
            list.add(map);
        }

        return list;
    }

    /**
     * Single clicks need no handling; CellClickListener requires the method.
     */
    public void cellClick(CellClickEvent evt) {
    }

    /**
     * Only the candidate_key column reacts. It opens the target object's property tree for batch
     * selection and passes the clicked row as $row, which closedCallBack reads from a single
     * returned item to know which row to fill.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("candidate_key".equals(fieldKey)) {
            String schema = D.s(this.getModel().getValue("data_schema"));
            if (schema == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择目标集成对象！", "DataLoaderEditorFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }

            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            long flowId = D.l(params.get("flow"));
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
            String resDs = getResDsByName(flow, schema);
            Assert.notNull(resDs, ResManager.loadKDString("集成对象ID为空，无法选择属性!", "DataLoaderEditorFormPlugin_17", "isc-iscb-platform-formplugin", new Object[0]));
            Map<String, Object> param = new HashMap<>();
            param.put("id", resDs);
            param.put("$type", "tar");
            param.put("$row", cellClickEvent.getRow());
            param.put("operation", "batch_add");
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择属性", "DataLoaderEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), param, "get_property");
        }
    }

    /**
     * Dispatches on the action id given when each child dialog was opened.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        Object returnData = e.getReturnData();
        if (action.equals("get_property")) {
            if (returnData instanceof List) {
                List<Map<String, Object>> returnLists = (List) returnData;
                DynamicObjectCollection candidateKeys = this.getModel().getDataEntity(true).getDynamicObjectCollection("candidate_keys");
                // A single returned property fills the row named by its $row value, unless another
                // row already holds that key; in that case a tip is shown and nothing changes.
                // Several properties are appended as new rows, skipping keys already present,
                // including keys added earlier in the same loop.
                if (returnLists.size() == 1) {
                    Map<String, Object> map = (Map) returnLists.get(0);
                    int rowIndex = D.i(map.get("$row"));
                    boolean exists = this.hasField(candidateKeys, map);
                    if (exists) {
                        this.getView().showTipNotification(ResManager.loadKDString("该字段在分录中已存在。", "DataLoaderEditorFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
                        return;
                    }

                    DynamicObject rowData = (DynamicObject) candidateKeys.get(rowIndex);
                    rowData.set("candidate_key", map.get(FULL_NUMBER));
                    rowData.set(OUTPUT_FIELD_TYPE, map.get("data_type"));
                    rowData.set(OUTPUT_FIELD_DESC, map.get("name"));
                } else {
                    Iterator iterator = returnLists.iterator();

                    while (iterator.hasNext()) {
                        Map<String, Object> returnList = (Map) iterator.next();
                        boolean isExisted = this.hasField(candidateKeys, returnList);
                        if (!isExisted) {
                            DynamicObject row = candidateKeys.addNew();
                            row.set("candidate_key", D.s(returnList.get(FULL_NUMBER)));
                            row.set(OUTPUT_FIELD_TYPE, D.s(returnList.get("data_type")));
                            row.set(OUTPUT_FIELD_DESC, D.s(returnList.get("name")));
                        }
                    }
                }

                // Drops blank rows, such as an empty starter row left over after appending.
                this.clearNoDataRow(candidateKeys, CANDIDATE_KEY, "candidate_keys");
                this.getView().updateView("candidate_keys");
            }
        } else if ("set_tarIds_property".equals(action)) {
            if (returnData instanceof Map) {
                Map data = (Map) returnData;
                String key = D.s(data.get("key"));
                String value = D.s(data.get(FULL_NUMBER));
                this.getModel().setValue(key, value);
            }
        } else if ("set_tarResults_property".equals(action)) {
            if (returnData instanceof Map) {
                Map data = (Map) returnData;
                String key = D.s(data.get("key"));
                String value = D.s(data.get(FULL_NUMBER));
                Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                long flowId = D.l(params.get("flow"));
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
                DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
                boolean hasError = true;

                Iterator iterator = variables.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = (DynamicObject) iterator.next();
                    if (!value.equals(next.get("var_name"))) {
                        continue;
                    }

                    if ("isc_type_simple_value".equals(next.get(VAR_CATEGORY)) && "variant".equals(next.get("var_type.number")) && D.x(next.get("is_array"))) {
                        this.getModel().setValue(key, value);
                        hasError = false;
                    }
                    break;
                }

                if (hasError) {
                    this.getModel().setValue(key, (Object) null);
                    this.getView().showTipNotification(ResManager.loadKDString("批量目标单输出变量：变量类别必须是简单值的“任意值”数据类型，且需要勾选“多值”。", "DataLoaderEditorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
                }

                return;
            }
        } else if ("set_proxy_var".equals(action)) {
            if (returnData instanceof Map) {
                Map data = (Map) returnData;
                String key = D.s(data.get("key"));
                String value = D.s(data.get(FULL_NUMBER));
                this.getModel().setValue(key, value);
            }
        } else if (!"wait_for_premise".equals(action) && !"wait_for_on_failed".equals(action)) {
            if ("tar_action_params".equals(action)) {
                EditorUtil.setReturnDataAfterChosedVar(this.getModel(), e);
            }
        } else {
            ScriptTextUtil.retryScriptFormCallBack(e, this, this.getModel(), action);
        }

    }

    /**
     * True when some row's candidate_key string equals the returned full_number; Objects.equals
     * also counts two nulls as equal.
     */
    private boolean hasField(DynamicObjectCollection entries, Map<String, Object> item) {
        return entries.stream().anyMatch((x) -> {
            return java.util.Objects.equals(x.getString("candidate_key"), item.get(FULL_NUMBER));
        });
    }
}
