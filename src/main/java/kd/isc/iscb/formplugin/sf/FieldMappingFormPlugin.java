/*
 * Lets a user edit, or only view, the field mappings between a source and a target metadata-schema
 * variable of a service flow, including one value conversion rule per mapping row. When the
 * "editable" custom param is set, beforeBindData loads the flow named by the "flow" param, fills
 * the source/target combos from its metadata-schema variables and the rule combo from its
 * value-conversion resources, then restores the rows passed in "mapping_entries". Otherwise the
 * form shows the passed values read-only and hides the editing controls. Double-clicks and batch
 * add open a property-tree picker whose result returns through closedCallBack, and generated or
 * chosen rules are stored as flow resources. A successful btnok hands the mapping, the selected
 * variables, the rule ids and the flags back to the parent form.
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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.util.AutoMappingUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Handles toolbar item clicks, plain control clicks and mapping-grid cell/row clicks registered in
 * registerListener. Nearly all behaviour branches on the boolean custom param "editable", and each
 * lookup of variables or resources reloads the flow from the database by the "flow" param, so it
 * sees saved state only.
 */
public class FieldMappingFormPlugin extends AbstractFormPlugin implements Const, CellClickListener, RowClickEventListener {

    /**
     * Used both as the category value of flow variables and as the form id opened to view a
     * schema.
     */
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    /**
     * Used as the resource category of conversion rules in the flow, as the entity loaded by
     * primary key and as the form id for view/edit/list.
     */
    private static final String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";
    /**
     * Action id of the property-tree picker; closedCallBack routes its return data by this id.
     */
    private static final String GET_PROPERTY = "get_property";

    /**
     * Grid row index sent to the picker; setReturnValues expects it back in a map result to know
     * which row to fill.
     */
    private static final String PARAM_ROW = "$row";
    /**
     * Tells the picker which side is being chosen: "src" or "tar".
     */
    private static final String PARAM_TYPE = "$type";

    private static final String SOURCE_SCHEMA = "source_schema";
    private static final String TARGET_SCHEMA = "target_schema";
    private static final String CREATE_MAPPING = "createmapping";

    /**
     * Field keys of rows in the flow's "variables" collection.
     */
    private static final String VAR_NAME = "var_name";
    private static final String VAR_DESC = "var_desc";
    private static final String VAR_CATEGORY = "var_category";
    private static final String VAR = "var";
    /**
     * Field keys of rows in the flow's "resources" collection; the alias is what a mapping row
     * stores as its conversion rule.
     */
    private static final String RES_ALIAS = "res_alias";
    private static final String RES_CATEGORY = "res_category";
    /**
     * Column keys of the mapping grid rows; the same keys name the map entries returned to and
     * read back from the parent.
     */
    private static final String VALUE_CONVER_RULE = "value_conver_rule";
    private static final String SRC_DESC = "src_desc";
    private static final String AGGR_FN = "aggr_fn";
    private static final String MAPPING_SRC_COLUMN = "mapping_src_column";
    private static final String CANDIDATE_KEY = "candidate_key";
    private static final String FIXED_VALUE = "fixed_value";
    private static final String TAR_DESC = "tar_desc";
    private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
    private static final String MAPPING_ENTRIES = "mapping_entries";

    /**
     * Toolbar item that adds target properties in bulk.
     */
    private static final String BATCH_ADD = "batch_add";
    /**
     * Key of the returned map from rule alias to rule id, read back in read-only mode to open a
     * rule without the flow's resources.
     */
    private static final String VC_RULE = "vc_rule";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Item clicks of this toolbar reach itemClick, which handles batch add and automatic
        // mapping.
        Toolbar mbar = (Toolbar) this.getView().getControl("advcontoolbarap");
        mbar.addItemClickListener(this);

        // Clicks on these controls reach click(): the two schema view buttons and the two
        // retry-script fields.
        addClickListeners(new String[] {
                "vectorap1", "vectorap2",
                CREATE_MAPPING, "btnok", "wait_for_premise", "wait_for_on_failed"
        });

        // Double-clicks on grid cells reach cellDoubleClick, which opens the property picker.
        EntryGrid mappingEntries = this.getView().getControl(MAPPING_ENTRIES);
        mappingEntries.addRowClickListener(this);
        mappingEntries.addCellClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Batch add needs a target variable only. No $row is sent, so a single-map result would be
        // dropped by setReturnValues; a list result goes to AutoMappingUtil.setReturnListValues.
        if (BATCH_ADD.equals(itemKey)) {
            String tarName = D.s(this.getModel().getValue(TARGET_SCHEMA));
            if (StringUtil.isEmpty(tarName)) {
                this.getView().showMessage(ResManager.loadKDString("请选择目标对象。", "FieldMappingFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }

            Map<String, Object> param = new HashMap<>();
            param.put("operation", BATCH_ADD);
            // The id is that of the variable's var_type, the schema the picker lists properties
            // from.
            param.put("id", getSelectedVar(tarName).get("id"));
            param.put(FieldMappingFormPlugin.PARAM_TYPE, "tar");
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择目标对象属性", "FieldMappingFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);
        } else if (CREATE_MAPPING.equals(itemKey)) {
            // Automatic mapping overwrites the existing rows, so it runs only after a Yes in
            // confirmCallBack under the id "createMapping".
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("createMapping", this);
            this.getView().showConfirm(ResManager.loadKDString("自动映射会将原有的映射配置内容覆盖，请确定是否需要执行", "FieldMappingFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        Map<String, Object> params =
                this.getView().getFormShowParameter().getCustomParams();
        // Picking properties by double-click is allowed only in editable mode; in read-only mode
        // the double-click does nothing.
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            openAndGetProperty(cellClickEvent);
        }
    }

    private void openAndGetProperty(CellClickEvent cellClickEvent) {
        String source_schema_name = D.s(this.getModel().getValue(SOURCE_SCHEMA));
        String target_schema_name = D.s(this.getModel().getValue(TARGET_SCHEMA));
        long srcId, tarId;

        // Both variables must be chosen, even though only one side's picker is opened.
        if (StringUtil.isEmpty(source_schema_name) || StringUtil.isEmpty(target_schema_name)) {
            this.getView().showTipNotification(ResManager.loadKDString("源或目标对象为空!", "FieldMappingFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        String fieldKey = cellClickEvent.getFieldKey();

        // The id is looked up only when the clicked column belongs to that side; a zero id opens
        // nothing and shows no message.
        if ((MAPPING_SRC_COLUMN.equals(fieldKey) || SRC_DESC.equals(fieldKey))
                && (srcId = D.l(getSelectedVar(source_schema_name).get("id"))) != 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("id", srcId);
            param.put(FieldMappingFormPlugin.PARAM_TYPE, "src");
            // The clicked row index travels with the picker so its result is written into this
            // same row.
            param.put(FieldMappingFormPlugin.PARAM_ROW, cellClickEvent.getRow());
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择源对象属性", "FieldMappingFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);
        } else if ((MAPPING_TAR_COLUMN.equals(fieldKey) || TAR_DESC.equals(fieldKey))
                && (tarId = D.l(getSelectedVar(target_schema_name).get("id")))
                != 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("id", tarId);
            param.put(FieldMappingFormPlugin.PARAM_TYPE, "tar");
            param.put(FieldMappingFormPlugin.PARAM_ROW, cellClickEvent.getRow());
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择目标对象属性", "FieldMappingFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Read once here and reused by the btnok and view_conver_rule branches below.
        boolean edit = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
        if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && operateKey.equals("btnok")) {
            // A read-only form just closes; beforeDoOperation already cancels btnok in that mode.
            if (!edit) {
                this.getView().close();
                return;
            }

            DynamicObjectCollection mappingEntries = this.getModel().getEntryEntity(MAPPING_ENTRIES);
            // A mapping with no rows, or a single row with no target, source or fixed value, is
            // refused.
            if (isEmptyMapping(mappingEntries)) {
                this.getView().showTipNotification(ResManager.loadKDString("请配置字段映射", "FieldMappingFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }

            // Return data is built from the custom params map, so keys the parent passed and this
            // form does not set here are returned as they were read.
            Map<String, Object> params =
                    this.getView().getFormShowParameter().getCustomParams();
            String sourceName = D.s(this.getModel().getValue(SOURCE_SCHEMA));
            String targetName = D.s(this.getModel().getValue(TARGET_SCHEMA));
            // Source and target go back as maps with id, var and name; on the next read-only open
            // viewCombo and click() read these same keys.
            params.put(SOURCE_SCHEMA, getSelectedVar(sourceName));
            params.put(TARGET_SCHEMA, getSelectedVar(targetName));
            params.put("title", this.getModel().getValue("title"));
            // Rows become a list of maps with the column keys that loadMappingEntries reads on the
            // next open.
            params.put(FieldMappingFormPlugin.MAPPING_ENTRIES,
                    DynamicObjectUtil.objectCollection2List(
                            mappingEntries));
            // Alias-to-id map so read-only mode can open a row's rule without loading the flow.
            params.put(FieldMappingFormPlugin.VC_RULE, getRules(mappingEntries));
            params.put("is_safe_mode", this.getModel().getValue("is_safe_mode"));
            params.put("save_state_on_success", this.getModel().getValue("save_state_on_success"));
            params.put("wait_for_on_failed", this.getModel().getValue("wait_for_on_failed"));
            params.put("wait_for_premise", this.getModel().getValue("wait_for_premise"));

            this.getView().returnDataToParent(params);
            this.getView().close();
        } else if ("create_value_conver".equalsIgnoreCase(operateKey)) {
            // Builds a rule from the two selected schemas and attaches it to the selected grid
            // row, then refreshes the grid so the new alias is shown.
            doCreateConvertRule((Long) this.getView().getFormShowParameter().getCustomParam("flow"));
            this.getView().updateView(MAPPING_ENTRIES);
        } else if ("view_conver_rule".equalsIgnoreCase(operateKey)) {
            // Works on exactly one selected row; checkSelectedRow has already shown a message when
            // it returns null.
            int[] selectRows = checkSelectedRow();
            if (selectRows == null) return;
            DynamicObject entryRowEntity =
                    this.getView().getModel().getEntryRowEntity(MAPPING_ENTRIES, selectRows[0]);
            String value_conver_rule = entryRowEntity.getString(VALUE_CONVER_RULE);
            Object id;
            if (StringUtil.isEmpty(value_conver_rule)) {
                this.getView().showMessage(ResManager.loadKDString("所选择的行没有配置值转换规则!", "FieldMappingFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            } else if (edit) {
                Map<String, Object> vcMap = getSelectedRes(value_conver_rule, ISC_VALUE_CONVER_RULE);
                FormOpener.showEdit(this, ISC_VALUE_CONVER_RULE, D.l(vcMap.get("id")));
            } else {
                Map<String, Object> params =
                        this.getView().getFormShowParameter().getCustomParams();
                // Read-only mode first tries the vc_rule map passed by the parent.
                Map<String, Object> map = (Map<String, Object>) params.get(FieldMappingFormPlugin.VC_RULE);
                if (map == null || map.isEmpty()) {
                    // Without that map, the alias is resolved from the resources of the flow
                    // referenced by the released record named by "released_id"; the first matching
                    // resource wins.
                    DynamicObject flow_r = BusinessDataServiceHelper.loadSingle(params.get("released_id"), "isc_service_flow_r");
                    DynamicObject flow = BusinessDataServiceHelper.loadSingle(flow_r.getString("flow"), "isc_service_flow");
                    DynamicObjectCollection variables = flow.getDynamicObjectCollection("resources");
                    for (DynamicObject var : variables) {
                        if (ISC_VALUE_CONVER_RULE.equals(var.get(RES_CATEGORY))) {
                            if (value_conver_rule.equals(D.s(var.get(RES_ALIAS)))) {
                                map = new HashMap<>(1);
                                map.put(value_conver_rule, var.get("res_ref.id"));
                                break;
                            }
                        }
                    }
                }
                // Null only when no vc_rule was passed and no resource of the released flow has
                // the alias; an empty passed map stays empty and yields a null id.
                if (map == null) return;

                id = map.get(value_conver_rule);
                FormOpener.showView(this, ISC_VALUE_CONVER_RULE, D.l(id));
            }

        } else if ("choose_value_conver".equalsIgnoreCase(operateKey)) {
            // A rule is offered only for a single selected row that has both a source and a target
            // column; the chosen rule comes back under "get_conver_value".
            int[] selectRows = checkSelectedRow();
            if (selectRows == null) return;
            DynamicObject entryRowEntity =
                    this.getView().getModel().getEntryRowEntity(MAPPING_ENTRIES, selectRows[0]);
            String mapping_tar_column = entryRowEntity.getString(MAPPING_TAR_COLUMN);
            String mapping_src_column = entryRowEntity.getString(MAPPING_SRC_COLUMN);
            if (StringUtils.isEmpty(mapping_src_column)) {
                this.getView().showTipNotification(ResManager.loadKDString("源对象字段为空", "FieldMappingFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            if (StringUtils.isEmpty(mapping_tar_column)) {
                this.getView().showTipNotification(ResManager.loadKDString("目标对象字段为空", "FieldMappingFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            FormOpener.showListForSelected(this, ISC_VALUE_CONVER_RULE, ResManager.loadKDString("值转换规则", "FieldMappingFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), new Object[0], Collections.emptyMap(), "get_conver_value");
        }
    }

    /**
     * Only a one-row collection is checked field by field; that row counts as empty when all three
     * values give null through D.s. Two rows, even blank ones, count as non-empty.
     */
    private boolean isEmptyMapping(DynamicObjectCollection mappingEntries) {
        if (mappingEntries.isEmpty()) {
            return true;
        } else if (mappingEntries.size() == 1) {
            DynamicObject object = mappingEntries.get(0);
            return D.s(object.get(MAPPING_TAR_COLUMN)) == null &&
                    D.s(object.get(MAPPING_SRC_COLUMN)) == null &&
                    D.s(object.get(FIXED_VALUE)) == null;
        }
        return false;
    }

    /**
     * Resolves each row's rule alias to its rule id through the flow's resources; rows without a
     * rule are skipped, and a repeated alias writes the same key again. An alias with no matching
     * resource maps to null, because the empty map returns null for "id".
     */
    private Map<String, Object> getRules(DynamicObjectCollection mappingEntries) {
        Map<String, Object> map = new HashMap<>(mappingEntries.size());
        for (DynamicObject entry : mappingEntries) {
            String rule = D.s(entry.get(VALUE_CONVER_RULE));
            if (!StringUtil.isEmpty(rule)) {
                Map<String, Object> vcMap = getSelectedRes(rule, ISC_VALUE_CONVER_RULE);
                map.put(rule, vcMap.get("id"));
            }
        }
        return map;
    }

    /**
     * Returns the selection only when exactly one row is selected; otherwise shows a message and
     * returns null so the caller stops.
     */
    private int[] checkSelectedRow() {
        EntryGrid mapping_entries = this.getView().getControl(MAPPING_ENTRIES);
        int[] selectRows = mapping_entries.getSelectRows();
        if (selectRows.length != 1) {
            this.getView().showMessage(ResManager.loadKDString("请选择 1 条记录!", "FieldMappingFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
            return null;
        }
        return selectRows;
    }

    /**
     * Resolves both schema ids from the chosen variables and asks AutoMappingUtil to build a rule;
     * a null rule leaves the row unchanged because setConverRule returns early.
     */
    private void doCreateConvertRule(long flowId) {
        String source_schema_name = D.s(this.getModel().getValue(SOURCE_SCHEMA));
        String target_schema_name = D.s(this.getModel().getValue(TARGET_SCHEMA));
        long source_schema_id = D.l(getSelectedVar(source_schema_name).get("id"));
        long target_schema_id = D.l(getSelectedVar(target_schema_name).get("id"));
        DynamicObject rule = AutoMappingUtil.doCreateConvertRule(source_schema_id, target_schema_id, this.getView());
        setConverRule(flowId, rule);
    }

    /**
     * Stores the rule's alias, not its id, in the selected row. The alias comes from an existing
     * flow resource for the same rule number, or from a new resource saved into the flow. A null
     * rule or a zero flow id changes nothing.
     */
    private void setConverRule(long flowId, DynamicObject rule) {
        if (rule == null || flowId == 0) {
            return;
        }
        EntryGrid mapping_entries = this.getView().getControl(MAPPING_ENTRIES);
        int[] selectRows = mapping_entries.getSelectRows();
        DynamicObject entryRowEntity = this.getView().getModel().getEntryRowEntity(MAPPING_ENTRIES, selectRows[0]);

        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        DynamicObjectCollection dynamicObjectCollection = flow.getDynamicObjectCollection("resources");

        String ruleName = getRuleName(rule, flow, dynamicObjectCollection);

        // The rule column is written as a LocaleString holding the alias.
        entryRowEntity.set("value_conver_rule", new LocaleString(ruleName));
        // The updated row is written back into the data entity's mapping collection at the
        // selected index and set on the entity.
        DynamicObjectCollection mappingEntries = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(MAPPING_ENTRIES);
        mappingEntries.set(selectRows[0], entryRowEntity);
        this.getView().getModel().getDataEntity(true).set(MAPPING_ENTRIES, mappingEntries);
    }

    /**
     * Matches the flow's resources by rule number against res_ref.number; the first match gives
     * the alias.
     */
    private String getRuleName(DynamicObject rule, DynamicObject flow,
            DynamicObjectCollection dynamicObjectCollection) {
        String ruleName = null;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.get("res_ref.number").equals(rule.getString("number"))) {
                ruleName = dynamicObject.getString(RES_ALIAS);
                break;
            }
        }

        // With no matching resource, a new alias is generated and the rule is registered and saved
        // as a resource under it.
        if (StringUtil.isEmpty(ruleName)) {
            ruleName = getName();

            saveAsResource(rule, flow, dynamicObjectCollection, ruleName);
        }
        return ruleName;
    }

    private String getName() {
        // Alias from the current time, e.g. "dynamic_rule_" followed by the epoch milliseconds at
        // the moment of the call.
        return "dynamic_rule_" + System.currentTimeMillis();
    }

    private void saveAsResource(DynamicObject rule, DynamicObject flow,
            DynamicObjectCollection dynamicObjectCollection, String ruleName) {
        // Appends a resource row to the flow's resource collection, then saves the whole flow so
        // later lookups by alias find the rule.
        DynamicObject dyNew = dynamicObjectCollection.addNew();
        dyNew.set(RES_CATEGORY, ISC_VALUE_CONVER_RULE);
        dyNew.set("res_ref", rule);
        dyNew.set(RES_ALIAS, ruleName);
        // The rule is reloaded by primary key to read its source and target data source names.
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), ISC_VALUE_CONVER_RULE);
        String srcVal = meta.getDynamicObject("source_data_source").getString("name");
        String tarVal = meta.getDynamicObject("target_data_source").getString("name");
        // Stored as "source name;target name".
        dyNew.set("res_source_text", srcVal + ";" + tarVal);
        SaveServiceHelper.save(new DynamicObject[] {
                flow
        });
    }

    @Override
    public void click(EventObject evt) {
        // vectorap1 and vectorap2 open the source or target schema view. Read-only mode uses the
        // maps passed by the parent; editable mode resolves the variable currently chosen in the
        // combo.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if ("vectorap1".equals(key)) {
            if (!editable) {
                Map<String, Object> src = (Map<String, Object>) params.get(SOURCE_SCHEMA);
                if (src == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("源对象变量为空！", "FieldMappingFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                FormOpener.showView(this, ISC_METADATA_SCHEMA, src.get("id"));
            } else {
                String varValue = D.s(this.getModel().getValue(SOURCE_SCHEMA));
                if (ObjectUtils.isEmpty(varValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择源对象变量！", "FieldMappingFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                showMetaDataSchema(varValue);

            }

        } else if ("vectorap2".equals(key)) {
            if (!editable) {
                Map<String, Object> tar = (Map<String, Object>) params.get(TARGET_SCHEMA);
                if (tar == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("目标对象变量为空！", "FieldMappingFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                FormOpener.showView(this, ISC_METADATA_SCHEMA, tar.get("id"));
            } else {
                String varValue = D.s(this.getModel().getValue(TARGET_SCHEMA));
                if (ObjectUtils.isEmpty(varValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择目标对象变量！", "FieldMappingFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                showMetaDataSchema(varValue);
            }
        } else if (editable && ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))) {
            ScriptTextUtil.openRetryScriptForm(this.getModel().getValue(key), this, key, key);
        }
    }

    /**
     * Opens the schema view for the var_type id of the named flow variable.
     */
    private void showMetaDataSchema(String varValue) {
        FormOpener.showView(this, ISC_METADATA_SCHEMA,
                getSelectedVar(varValue).get("id"));
    }

    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * Reloads the flow and finds the first metadata-schema variable with this name. It returns its
     * var_type id, the name and the Chinese var_type name, or an immutable empty map when none
     * matches, in which case "id" reads as null.
     */
    private Map<String, Object> getSelectedVar(String varName) {
        long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        for (DynamicObject var : variables) {
            if (ISC_METADATA_SCHEMA.equals(var.get(VAR_CATEGORY))) {
                if (D.s(var.get(VAR_NAME)).equals(varName)) {
                    Map<String, Object> map = new HashMap<>(3);
                    map.put("id", var.get("var_type.id"));
                    map.put(VAR, varName);
                    map.put("name", var.get("var_type.name.zh_CN"));
                    return map;
                }
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Same lookup over the flow's resources by category and alias, returning the referenced
     * record's id, the alias and its Chinese name, or an empty map.
     */
    private Map<String, Object> getSelectedRes(String resName, String type) {
        long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("resources");
        for (DynamicObject var : variables) {
            if (var.get(RES_CATEGORY).equals(type)) {
                if (resName.equals(D.s(var.get(RES_ALIAS)))) {
                    Map<String, Object> map = new HashMap<>(3);
                    map.put("id", var.get("res_ref.id"));
                    map.put(VAR, resName);
                    map.put("name", var.get("res_ref.name.zh_CN"));
                    return map;
                }
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if (action.equals(GET_PROPERTY)) {
            Object returnData = evt.getReturnData();
            // A list result fills several rows through AutoMappingUtil; any other result must be a
            // map carrying $row to fill one row.
            if (returnData instanceof List) {
                List<Map<String, Object>> data = (List<Map<String, Object>>) returnData;
                AutoMappingUtil.setReturnListValues(data, this.getView());
            } else {
                setReturnValues(returnData, action);
            }
        } else if (action.equals("get_conver_value")) {
            Object result = evt.getReturnData();
            if (result == null) return;
            // Only the first selected list row is used; a null result or a null collection means
            // the selection was dismissed.
            ListSelectedRowCollection billListSelectedRowCollection = ((ListSelectedRowCollection) result).getBillListSelectedRowCollection();
            if (billListSelectedRowCollection == null) return;
            ListSelectedRow listSelectedRow = billListSelectedRowCollection.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(D.l(primaryKeyValue), ISC_VALUE_CONVER_RULE);
            // The rule is attached to the grid row selected now, which is the row checked when the
            // list was opened if the selection has not changed.
            setConverRule((Long) this.getView().getFormShowParameter().getCustomParam("flow"), rule);
            this.getView().updateView(MAPPING_ENTRIES);
        } else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
            ScriptTextUtil.retryScriptFormCallBack(evt, this, this.getModel(), action);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // No and closing the dialog both leave the mapping untouched.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callback = evt.getCallBackId();
        if ("createMapping".equals(callback)) {
            String source_schema_name = D.s(this.getModel().getValue(SOURCE_SCHEMA));
            String target_schema_name = D.s(this.getModel().getValue(TARGET_SCHEMA));
            long srcId, tarId;

            // Both variables must be chosen; their var_type ids are the schemas that
            // AutoMappingUtil maps.
            if (StringUtil.isEmpty(source_schema_name) || StringUtil.isEmpty(target_schema_name)) {
                this.getView().showTipNotification(ResManager.loadKDString("源或目标对象为空!", "FieldMappingFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }

            srcId = D.l(getSelectedVar(source_schema_name).get("id"));
            tarId = D.l(getSelectedVar(target_schema_name).get("id"));

            AutoMappingUtil.createMapping(srcId, tarId, this.getView(), false);

        }
    }

    /**
     * Fills one row from a map result. The $row value is parsed from its string form, so an
     * Integer 3 or a String "3" both select row 3; a result without $row is ignored.
     */
    private void setReturnValues(Object data, String action) {
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            Object rowValue = map.get(FieldMappingFormPlugin.PARAM_ROW);
            if (rowValue != null) {
                int index = Integer.parseInt(rowValue.toString());
                if (action.equals(GET_PROPERTY)) {
                    AutoMappingUtil.setMappingColumnValues((Map<String, Object>) data, index, this.getView());
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params =
                this.getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            long flowId = D.l(params.get("flow"));
            if (QueryServiceHelper.exists("isc_service_flow", flowId)) {
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
                loadVariables(params, flow);
                loadMappingEntries(flow, params);
                loadValueConver(flow);
            }
        } else {
            this.getView().setStatus(OperationStatus.VIEW);
            viewDataRetriever(params);
            loadMappingEntries(null, params);
        }
        // Safe mode is on for a new mapping, meaning neither schema was passed, or when the parent
        // passed is_safe_mode as true; e.g. a new mapping always starts with safe mode on.
        this.getModel().setValue("is_safe_mode", isNew() || isSafeModeOpen());
        this.getModel().setValue("title", params.get("title"));
        this.getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        this.getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        this.getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
    }

    /**
     * A mapping counts as new only when both source_schema and target_schema are absent from the
     * params.
     */
    private boolean isNew() {
        Map<String, Object> params =
                this.getView().getFormShowParameter().getCustomParams();
        return params.get(SOURCE_SCHEMA) == null && params.get(TARGET_SCHEMA) == null;
    }

    private boolean isSafeModeOpen() {
        return D.x(this.getView().getFormShowParameter().getCustomParam("is_safe_mode"));
    }

    /**
     * Each schema combo gets a single item built from the passed map, and controls that change
     * rows or rules are hidden.
     */
    private void viewDataRetriever(Map<String, Object> params) {
        viewCombo(params, SOURCE_SCHEMA);
        this.getView().setVisible(Boolean.FALSE, new String[] {
                FieldMappingFormPlugin.CREATE_MAPPING, "newentry", "deleteentry",
                "advconbaritemap4", "create_value_conver", "choose_value_conver"
        });
        viewCombo(params, TARGET_SCHEMA);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length == 1 && MAPPING_SRC_COLUMN.equals(e.getProperty().getName())) {
            refreshFieldMapping(changeSet);
        }
    }

    /**
     * Clearing the source column also clears that row's aggregate function, source description and
     * conversion rule; a non-empty new value only refreshes the grid.
     */
    private void refreshFieldMapping(ChangeData[] changeSet) {
        DynamicObject row = this.getModel().getEntryRowEntity(MAPPING_ENTRIES, changeSet[0].getRowIndex());
        if (changeSet[0].getNewValue() == null || StringUtil.isEmpty(changeSet[0].getNewValue().toString())) {
            row.set(AGGR_FN, "");
            row.set(SRC_DESC, "");
            row.set(VALUE_CONVER_RULE, null);
        }
        this.getView().updateView(MAPPING_ENTRIES);
    }

    /**
     * Shows one fixed combo item whose value is the passed variable name and whose caption comes
     * from Util.getVarOrResName; without a passed map both are null.
     */
    private void viewCombo(Map<String, Object> params, String control) {
        Map<String, Object> res = (Map<String, Object>) params.get(control);
        String title = null;
        String name = null;
        if (res != null) {
            title = D.s(res.get("name"));
            name = D.s(res.get(VAR));
        }
        ComboItem itemRes = new ComboItem();
        ComboEdit comboRes = this.getView().getControl(control);
        itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
        itemRes.setValue(name);
        comboRes.setComboItems(Collections.singletonList(itemRes));
        this.getModel().setValue(control, name);
    }

    /**
     * Replaces the grid rows only when a non-empty list was passed; an absent or empty list keeps
     * the current rows.
     */
    private void loadMappingEntries(DynamicObject flow, Map<String, Object> params) {
        List<Map<String, Object>> array = (List<Map<String, Object>>) params.get(MAPPING_ENTRIES);
        if (!CollectionUtils.isEmpty(array)) {
            DynamicObjectCollection collection = this.getModel().getEntryEntity(MAPPING_ENTRIES);
            collection.clear();
            for (Map<String, Object> map : array) {
                DynamicObject entry = collection.addNew();
                entry.set(MAPPING_TAR_COLUMN, map.get(MAPPING_TAR_COLUMN));
                entry.set(TAR_DESC, map.get(TAR_DESC));
                entry.set(FIXED_VALUE, map.get(FIXED_VALUE));
                entry.set(CANDIDATE_KEY, map.get(CANDIDATE_KEY));
                entry.set(MAPPING_SRC_COLUMN, map.get(MAPPING_SRC_COLUMN));
                entry.set(AGGR_FN, map.get(AGGR_FN));
                entry.set(SRC_DESC, map.get(SRC_DESC));
                Object converRule = map.get(VALUE_CONVER_RULE);
                // In editable mode a rule alias is kept only if the flow still has a
                // conversion-rule resource with that alias; in read-only mode it is kept as
                // passed.
                boolean editable = D.x(params.get("editable"));
                if (editable) {
                    if (existValueConver(flow, converRule)) {
                        entry.set(VALUE_CONVER_RULE, converRule);
                    } else {
                        entry.set(VALUE_CONVER_RULE, null);
                    }
                } else {
                    entry.set(VALUE_CONVER_RULE, converRule);
                }
            }
        }
    }

    /**
     * False for a null flow or rule; otherwise equals-compares the rule value with each
     * conversion-rule resource alias, so only a matching string counts.
     */
    private boolean existValueConver(DynamicObject flow, Object converRule) {
        if (flow == null || converRule == null) {
            return false;
        }
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        for (DynamicObject resource : resources) {
            if (!ISC_VALUE_CONVER_RULE.equals(D.s(resource.get(RES_CATEGORY)))) {
                continue;
            }
            String resAlias = D.s(resource.get(RES_ALIAS));
            if (converRule.equals(resAlias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combo options for the rule column are the flow's conversion-rule resources, with the alias
     * as value and a caption built from the rule name and alias.
     */
    private void loadValueConver(DynamicObject flow) {
        if (flow == null) {
            return;
        }
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        List<ComboItem> items = new ArrayList<>(resources.size());
        for (DynamicObject resource : resources) {
            if (!ISC_VALUE_CONVER_RULE.equals(D.s(resource.get(RES_CATEGORY)))) {
                continue;
            }
            String resAlias = D.s(resource.get(RES_ALIAS));
            String resTitle = D.s(resource.get("res_ref.name"));
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(Util.getVarOrResName(resTitle, resAlias)));
            item.setValue(resAlias);
            items.add(item);
        }
        ComboEdit combo = (ComboEdit) this.getView().getControl(VALUE_CONVER_RULE);
        combo.setComboItems(items);
    }

    /**
     * Both combos share one item list made from the flow's metadata-schema variables. A previous
     * selection is restored only if a variable with that name still exists; e.g. passed source "a"
     * present and target "b" gone gives source "a" and target null.
     */
    private void loadVariables(Map<String, Object> params, DynamicObject flow) {
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        List<ComboItem> variableList = new ArrayList<>(variables.size());
        Map<String, Object> src = (Map<String, Object>) params.get(SOURCE_SCHEMA);
        Map<String, Object> tar = (Map<String, Object>) params.get(TARGET_SCHEMA);
        String srcOldName = null;
        if (src != null) {
            srcOldName = D.s(src.get(VAR));
        }
        String tarOldName = null;
        if (tar != null) {
            tarOldName = D.s(tar.get(VAR));
        }
        Object existedSrcId = null;
        Object existedTarId = null;
        for (DynamicObject variable : variables) {
            if (!ISC_METADATA_SCHEMA.equals(D.s(variable.get(VAR_CATEGORY)))) {
                continue;
            }
            String varDesc = variable.getString(VAR_DESC);
            String varName = variable.getString(VAR_NAME);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
            if (varName.equals(tarOldName)) {
                existedTarId = tarOldName;
            }
            if (varName.equals(srcOldName)) {
                existedSrcId = srcOldName;
            }
            comboItem.setValue(varName);
            variableList.add(comboItem);
        }
        // Values are set before the items; each is either a variable name from the list or null.
        this.getModel().setValue(SOURCE_SCHEMA, existedSrcId);
        this.getModel().setValue(TARGET_SCHEMA, existedTarId);
        ComboEdit srcComboEdit = (ComboEdit) this.getView().getControl(SOURCE_SCHEMA);
        ComboEdit tarComboEdit = (ComboEdit) this.getView().getControl(TARGET_SCHEMA);
        srcComboEdit.setComboItems(variableList);
        tarComboEdit.setComboItems(variableList);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String operateKey = oper.getOperateKey();
            if ("btnok".equals(operateKey)) {
                boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
                if (!editable) {
                    args.setCancel(true);
                    getView().close();
                }
            }
        }
    }
}
