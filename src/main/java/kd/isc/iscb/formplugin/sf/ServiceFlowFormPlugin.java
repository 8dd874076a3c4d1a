/*
 * Form plugin for editing a service flow record, whose two entry grids list dependent resources
 * and flow variables. When a resource reference or variable type changes in one row, it loads the
 * referenced record and fills that row's source column from the record's data source or group. For
 * an isc_metadata_schema variable it also adds a matching resource row. Changing the start mode
 * rewrites the start node type inside the stored diagram JSON. Saving runs a chain of validations
 * and marks the flow unreleased; if the stored flow is enabled, the save is cancelled behind a
 * confirm box whose Yes disables the flow in the form, the database and the cache.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Keeps no per-instance state of its own: every method reads and writes the form model and view,
 * so the string keys used below must match the form's field and entry keys.
 */
public class ServiceFlowFormPlugin extends AbstractFormPlugin implements Const {
    /**
     * Field and entry keys of the form; VARIABLES and RESOURCES name the two entry grids, and
     * EVENT is the init_mode value for event-started flows.
     */
    private static final String ENABLE = "enable";
    private static final String RES_SOURCE_TEXT = "res_source_text";
    private static final String RES_ALIAS = "res_alias";
    private static final String RESOURCES = "resources";
    private static final String VAR_SOURCE = "var_source";
    private static final String VAR_CATEGORY = "var_category";
    private static final String VAR_NAME = "var_name";
    private static final String VARIABLES = "variables";
    private static final String INIT_MODE = "init_mode";
    private static final String EVENT = "EVENT";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // proc_digest is made clickable; click and closedCallBack below handle the round trip
        // through its script form.
        addClickListeners(new String[] {"proc_digest"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Changes that touch several rows at once are ignored, because every handler below reads
        // only changeSet[0].
        if (changeSet.length != 1) {
            return;
        }
        switch (name) {
            // A variable type change first stores the referenced data source object in var_source,
            // then copies the description and may import the schema as a resource.
            case "var_type" -> {
                resRefChanged(changeSet, VARIABLES, VAR_SOURCE);
                setDescAndImportResource(changeSet);
            }
            case INIT_MODE -> {
                ChangeData changeData = changeSet[0];
                String startType = D.s(changeData.getNewValue());
                // Only a real change rewrites the diagram, so choosing the same mode again leaves
                // define_json_tag untouched.
                if (!startType.equals(changeData.getOldValue())) {
                    resetStartNode(startType);
                }
            }
            case "res_ref" -> {
                DynamicObject resourceItem = getModel().getEntryRowEntity(RESOURCES, changeSet[0].getRowIndex());
                Object resAlias = resourceItem.get(RES_ALIAS);
                // A newly referenced resource gets a generated alias only when the row has none,
                // so an alias typed by hand survives.
                if (D.s(resAlias) == null) {
                    setRandVarName(resourceItem, RES_ALIAS, RESOURCES);
                }
                resRefChanged(changeSet, RESOURCES, RES_SOURCE_TEXT);
            }
            // Changing a category makes the previously shown source stale, so it is blanked.
            case "res_category" -> clearSource(changeSet, RESOURCES, RES_SOURCE_TEXT);
            case VAR_CATEGORY -> clearSource(changeSet, VARIABLES, VAR_SOURCE);
        }
    }

    /**
     * Acts only when the new variable type is an isc_metadata_schema. It copies the schema name
     * into the row's var_desc and, unless isExists finds a resource row already pointing at that
     * schema, appends one resource row referencing it, with a derived alias and the schema group's
     * name as source text. Any other type only redraws the grids.
     */
    private void setDescAndImportResource(ChangeData[] changeSet) {
        int rowIndex = changeSet[0].getRowIndex();
        DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
        if (newValue != null) {
            String resRefName = newValue.getDynamicObjectType().getName();
            long resourcesId = D.l(newValue.get("id"));
            if ("isc_metadata_schema".equals(resRefName)) {
                DynamicObject schema = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_metadata_schema");
                if (schema != null) {
                    String name = D.s(schema.get("name"));
                    ((DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection(VARIABLES).get(rowIndex)).set(
                        "var_desc", name);
                    DynamicObjectCollection resources = getModel().getDataEntity(true).getDynamicObjectCollection(RESOURCES);
                    // Checks for an existing resource row so that choosing the same schema for
                    // several variables imports it only once.
                    boolean isExists = this.isExists(resourcesId, resources);
                    if (!isExists) {
                        DynamicObject d = resources.addNew();
                        d.set("res_category", "isc_metadata_schema");
                        d.set("res_ref", schema);
                        String resAliasName = getResAliasName(schema);
                        // The alias is cut to 50 characters; a 60-character alias keeps its first
                        // 50.
                        d.set(RES_ALIAS, resAliasName.length() > 50 ? resAliasName.substring(0, 50) : resAliasName);
                        DynamicObject group = schema.getDynamicObject("group");
                        // The source text stays empty when the schema has no group.
                        if (group != null)
                            d.set(RES_SOURCE_TEXT, group.get("name"));
                    }
                }
            }
        }
        // Both grids are redrawn even when nothing was imported, so the new var_desc shows too.
        getView().updateView(VARIABLES);
        getView().updateView(RESOURCES);
    }

    /**
     * Builds an alias as r_ plus the lower-cased schema number. For example, a TABLE schema
     * numbered Orders@db@main loses its last @ part to give Orders@db, and the result is
     * r_orders@db. A schema without a number gets r_ plus a lower-cased random name.
     */
    private String getResAliasName(DynamicObject schema) {
        String number = D.s(schema.get("number"));
        if (number != null) {
            // 表类型的编码去掉最后一个@及其后的部分作为资源别名
            if (MetaType.TABLE.name().equals(schema.get("type")) && number.contains("@")) {
                number = number.substring(0, number.lastIndexOf('@'));
            }
            number = number.toLowerCase();
        } else {
            number = getRandVarName().toLowerCase();
        }
        return "r_" + number;
    }

    /**
     * Matches on both the referenced id and the isc_metadata_schema category, so a row of another
     * category that happens to have the same id does not count.
     */
    private boolean isExists(long resourcesId, DynamicObjectCollection resources) {
        for (DynamicObject resource : resources) {
            Object res_category = resource.get("res_category");
            long res_ref_id = D.l(resource.get("res_ref_id"));
            if (resourcesId == res_ref_id && "isc_metadata_schema".equals(res_category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws the grid right away so the generated name is visible in the row.
     */
    private void setRandVarName(DynamicObject resourceItem, String prop, String entityName) {
        resourceItem.set(prop, getRandVarName());
        getView().updateView(entityName);
    }

    /**
     * rowIndex is the changed row's position in the entry; the source property of that row is set
     * to null and the grid redrawn.
     */
    private void clearSource(ChangeData[] changeSet, String entityName, String property) {
        if (changeSet.length == 1) {
            int rowIndex = changeSet[0].getRowIndex();
            ((DynamicObject) getModel().getEntryEntity(entityName).get(rowIndex)).set(property, null);
            getView().updateView(entityName);
        }
    }

    /**
     * Derives a name from a hash of a random UUID, so separate calls almost surely give different
     * names.
     */
    public static String getRandVarName() {
        String name = Hash.mur16(UUID.randomUUID());
        char c = name.charAt(0);
        // 首字符为数字时转换为字母
        if (c < 'A') {
            name = (char) (c + 23) + name.substring(1);
        }
        return name;
    }

    /**
     * Finds the data sources behind the referenced record: group is the source side and tarGroup
     * the target side, each taken from the record loaded for the reference's entity type. The
     * result is then written into the given property of the changed row.
     */
    private void resRefChanged(ChangeData[] changeSet, String entityName, String property) {
        DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
        DynamicObject group = null;
        DynamicObject tarGroup = null;
        int rowIndex = changeSet[0].getRowIndex();
        if (newValue != null) {
            String resRefName = newValue.getDynamicObjectType().getName();
            long resourcesId = (Long) newValue.get("id");
            // Entity types not listed here leave both sides null, which clears the row's source
            // column below.
            switch (resRefName) {
                case "isc_metadata_schema" -> {
                    DynamicObject schema = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_metadata_schema");
                    group = schema.getDynamicObject("group");
                }
                case "isc_value_conver_rule" -> {
                    DynamicObject meta = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_value_conver_rule");
                    group = meta.getDynamicObject("source_data_source");
                    tarGroup = meta.getDynamicObject("target_data_source");
                }
                case "isc_data_copy" -> {
                    DynamicObject datacopy = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_data_copy");
                    group = datacopy.getDynamicObject("data_source");
                    tarGroup = datacopy.getDynamicObject("data_target");
                }
                case "isc_data_copy_trigger" -> {
                    DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_data_copy_trigger");
                    DynamicObject trigger = BusinessDataServiceHelper.loadSingle(resourcesId, entityType);
                    // A positive new_source_system_id overrides the source of the linked
                    // isc_data_copy; otherwise the data copy's data_source is used. The target
                    // side follows the same rule with new_target_system_id.
                    if (trigger.getLong("new_source_system_id") > 0) {
                        QFilter qFilter = new QFilter("id", "=", trigger.getLong("new_source_system_id"));
                        // Only the name field is selected, which is what the text built below
                        // reads.
                        group = QueryServiceHelper.queryOne("isc_data_source", "name", new QFilter[] {qFilter});
                    } else {
                        DynamicObject datacopy = BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("data_copy").get("id"),
                            "isc_data_copy");
                        group = datacopy.getDynamicObject("data_source");
                    }
                    if (trigger.getLong("new_target_system_id") > 0) {
                        QFilter qFilter = new QFilter("id", "=", trigger.getLong("new_target_system_id"));
                        tarGroup = QueryServiceHelper.queryOne("isc_data_source", "name", new QFilter[] {qFilter});
                    } else {
                        DynamicObject datacopy = BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("data_copy").get("id"),
                            "isc_data_copy");
                        tarGroup = datacopy.getDynamicObject("data_target");
                    }
                }
                case "isc_mq_subscriber" -> {
                    DynamicObject mqsubscriber = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_mq_subscriber");
                    group = mqsubscriber.getDynamicObject("data_source");
                }
                case "isc_apic_for_external_api" -> {
                    DynamicObject externalApi = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_apic_for_external_api");
                    group = externalApi.getDynamicObject("group");
                }
                case "isc_mq_publisher" -> {
                    DynamicObject mqPublisher = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_mq_publisher");
                    group = mqPublisher.getDynamicObject("data_source");
                }
                case "isc_data_comp" -> {
                    DynamicObject dataComp = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_data_comp");
                    // A data comparison has no data source field itself, so both sides come from
                    // the data copy it links to.
                    DynamicObject datacopy = BusinessDataServiceHelper.loadSingle(dataComp.getDynamicObject("data_copy").get("id"),
                        "isc_data_copy");
                    group = datacopy.getDynamicObject("data_source");
                    tarGroup = datacopy.getDynamicObject("data_target");
                }
                // User-defined events take the config of the PREISCHUB data source instead of
                // anything from the loaded record.
                case "isc_user_defined_event" -> group = DataSource.get("PREISCHUB").getConfig();
                case "isc_apic_webapi" -> {
                    DynamicObject webApi = BusinessDataServiceHelper.loadSingle(resourcesId, "isc_apic_webapi");
                    group = webApi.getDynamicObject("group");
                }
            }
        }
        // Resource rows store plain text, while variable rows store the source group object itself
        // in var_source.
        if (RES_SOURCE_TEXT.equals(property)) {
            String groupText = "";
            if (group != null)
                groupText = group.getString("name");
            if (group != null && tarGroup != null) {
                groupText += "；　" + tarGroup.getString("name");
                if (groupText.length() > 255) {
                    groupText = StringUtil.trim(groupText, 255);
                }
            }
            ((DynamicObject) getModel().getEntryEntity(entityName).get(rowIndex)).set(property, groupText);
        } else {
            ((DynamicObject) getModel().getEntryEntity(entityName).get(rowIndex)).set(property, group);
        }
        getView().updateView(entityName);
    }

    /**
     * define_json_tag holds the diagram JSON; with no diagram yet there is nothing to rewrite.
     */
    private void resetStartNode(String startType) {
        String defineJsonTag = D.s(getModel().getValue("define_json_tag"));
        if (defineJsonTag != null) {
            Map graph = modifyDataTag(startType, defineJsonTag);
            getModel().setValue("define_json_tag", Json.toString(graph));
        }
    }

    /**
     * Treats the node stored under key "1" as the start node and replaces its type with the
     * starter type mapped from the new init mode; other nodes stay as they are. A diagram without
     * nodes or without node "1" comes back unchanged.
     */
    private Map modifyDataTag(String startType, String defineJsonTag) {
        Map graph = (Map) Json.toObject(defineJsonTag);
        Map nodes = (Map) graph.get("nodes");
        if (nodes != null) {
            Map startNode = (Map) nodes.get("1");
            if (startNode != null)
                startNode.put("type", StartNodeTypeMap.getStarterByType(startType));
        }
        return graph;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only AbstractOperate sources carry an operation key; any other source passes through
        // untouched.
        if (!(args.getSource() instanceof AbstractOperate operate)) {
            return;
        }
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            if (isArgumentsIllegal()) {
                // Any failed validation cancels the save.
                args.setCancel(true);
            } else {
                // 流程保存的时候将发布状态设置为：未发布
                getModel().setValue("is_released", false);
                // is_released is cleared before the enable check, so even when the confirm below
                // cancels this save the form value already reads unreleased.
                disableFlowConfirm(args);
            }
        }
    }

    /**
     * Runs the checks in a fixed order and returns at the first failure, so one problem is
     * reported per save attempt: duplicate resources, duplicate aliases, duplicate variable names,
     * event-mode requirements, alias and variable name spelling, then subflow rules.
     */
    private boolean isArgumentsIllegal() {
        if (this.hasImportDuplicateRes()) {
            return true;
        }

        // Duplicate check for resource aliases
        if (CustomFunctionUtil.isEntryDuplicate(RESOURCES, RES_ALIAS, getModel(), getView())) {
            return true;
        }

        // Duplicate check for variable names
        if (CustomFunctionUtil.isEntryDuplicate(VARIABLES, VAR_NAME, getModel(), getView())) {
            return true;
        }

        // Event-started flows need at least one isc_metadata_schema variable and one such
        // resource.
        if (EVENT.equals(getModel().getValue(INIT_MODE)) && !hasMetaTypeVarAndResource()) {
            return true;
        }
        if (isIllegalName(RESOURCES, RES_ALIAS,
            ResManager.loadKDString("别名", "ServiceFlowFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]))) {
            return true;
        }
        if (isIllegalName(VARIABLES, VAR_NAME,
            ResManager.loadKDString("变量名", "ServiceFlowFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]))) {
            return true;
        }
        // isValidSubFlow returns true when a subflow rule is broken, so true here means the
        // arguments are illegal.
        if ("SUB_FLOW".equals(getModel().getValue(INIT_MODE)) && isValidSubFlow()) {
            return true;
        }
        return false;
    }

    /**
     * Looks up each isc_metadata_schema resource in the MetaDataSchema cache by res_ref_id and
     * reports whether any of them has type EVT_RSC.
     */
    private boolean hasEventSourceTypeRes() {
        DynamicObjectCollection collection = getModel().getEntryEntity(RESOURCES);
        for (DynamicObject resource : collection) {
            if ("isc_metadata_schema".equals(resource.get("res_category"))) {
                long resRefId = D.l(resource.get("res_ref_id"));
                DynamicObject dataSchema = MetaDataSchema.get(resRefId);
                if ("EVT_RSC".equals(dataSchema.get("type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as hasEventSourceTypeRes, applied to isc_metadata_schema variables through their
     * var_type_id.
     */
    private boolean hasEventSourceTypeVar() {
        DynamicObjectCollection collection = getModel().getEntryEntity(VARIABLES);
        for (DynamicObject variable : collection) {
            if ("isc_metadata_schema".equals(variable.get(VAR_CATEGORY))) {
                long varType = D.l(variable.get("var_type_id"));
                DynamicObject dataSchema = MetaDataSchema.get(varType);
                if ("EVT_RSC".equals(dataSchema.get("type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true, after showing a tip, when the diagram holds an EndTermination or SubFlow node,
     * when no variable is an input parameter, or when a resource references another subflow; false
     * means the subflow passes every rule.
     */
    private boolean isValidSubFlow() {
        String json = D.s(getModel().getValue("define_json_tag"));
        Map<String, Object> diagram = (Map<String, Object>) Json.toObject(json);
        if (diagram != null) {
            Map<String, Object> nodes = (Map<String, Object>)diagram.get("nodes");
            // Returns at the first offending node, so only one tip is shown even if several nodes
            // break the rules.
            for (Map.Entry<String,Object>entry : nodes.entrySet()) {
                Map<String, Object> node = (Map<String, Object>) entry.getValue();
                if ("EndTermination".equals(node.get("type"))) {
                    getView().showTipNotification(
                            ResManager.loadKDString("子流程内存在流程终止节点，禁止复制。", "ServiceFlowFormPlugin_2", "isc-iscb-platform-formplugin",
                                    new Object[0]));
                    return true;
                }
                if ("SubFlow".equals(node.get("type"))) {
                    getView().showTipNotification(
                            ResManager.loadKDString("子流程内存在子流程节点，禁止复制。", "ServiceFlowFormPlugin_3", "isc-iscb-platform-formplugin",
                                    new Object[0]));
                    return true;
                }
            }
        }
        if (!isSubVarsHasInput()) {
            getView().showTipNotification(
                    ResManager.loadKDString("子流程至少有一个输入变量。", "ServiceFlowFormPlugin_4", "isc-iscb-platform-formplugin",
                            new Object[0]));
            return true;
        }

        DynamicObjectCollection collection = getModel().getEntryEntity(RESOURCES);
        for (DynamicObject res : collection) {
            if (isSubFlow(res)) {
                getView().showTipNotification(
                        ResManager.loadKDString("子流程内不允许引用子流程资源。", "ServiceFlowFormPlugin_5", "isc-iscb-platform-formplugin",
                                new Object[0]));
                return true;
            }
        }
        return false;
    }

    private boolean isSubVarsHasInput() {
        DynamicObjectCollection vars = getModel().getEntryEntity(VARIABLES);
        for (DynamicObject var : vars) {
            if (var.getBoolean("is_input_param")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A resource counts as a subflow when its category is isc_service_flow and the referenced
     * flow's stored init_mode equals sub_flow in any letter case; the referenced flow is loaded
     * for each such row.
     */
    private boolean isSubFlow(DynamicObject resource) {
        if (!"isc_service_flow".equals(D.s(resource.get("res_category")))) {
            return false;
        }
        Object resFlowId = resource.getDynamicObject("res_ref").getPkValue();
        DynamicObject resFlow = BusinessDataServiceHelper.loadSingle(resFlowId, "isc_service_flow");
        String mode = resFlow.getString(INIT_MODE);
        return "sub_flow".equalsIgnoreCase(mode);
    }

    /**
     * Groups resource rows by referenced id and, when any id occurs more than once, shows an error
     * that lists the row numbers involved and returns true.
     */
    private boolean hasImportDuplicateRes() {
        DynamicObjectCollection entries = getModel().getEntryEntity(RESOURCES);
        Map<String, List<DynamicObject>> resRefRowMap = new HashMap<>();
        Set<String> duplicateResIds = new HashSet<>();
        if (entries != null && entries.size() > 0) {
            groupResEntriesByResId(entries, resRefRowMap, duplicateResIds);
            if (duplicateResIds.size() > 0) {
                StringBuilder sb = generateTipContent(resRefRowMap, duplicateResIds);
                FormOpener.showErrorMessage(getView(), ResManager
                        .loadKDString("流程重复引入了相同资源,请进行调整", "ServiceFlowFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]),
                    sb.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Appends each row to the list for its res_ref id and records the id as a duplicate once that
     * list holds two or more rows. For example, rows referencing A, B, A give A -> [row 1, row 3],
     * B -> [row 2] and duplicates {A}.
     */
    private void groupResEntriesByResId(DynamicObjectCollection entries, Map<String, List<DynamicObject>> resRefRowMap,
        Set<String> duplicateResIds) {
        for (DynamicObject entry : entries) {
            String resid = entry.getString("res_ref.id");
            List<DynamicObject> dynamicObjects = resRefRowMap.get(resid);
            if(dynamicObjects==null){
               dynamicObjects = new ArrayList<>();
            }
            dynamicObjects.add(entry);
            if (dynamicObjects.size() > 1) {
                duplicateResIds.add(resid);
            }
            resRefRowMap.put(resid, dynamicObjects);
        }
    }

    /**
     * Builds the error detail with one line per duplicate id that lists the rows' seq values
     * separated by commas, such as 第1,3 followed by the localized suffix.
     */
    private StringBuilder generateTipContent(Map<String, List<DynamicObject>> resRefRowMap,
        Set<String> duplicateResIds) {
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("流程重复引入了相同资源，会对流程带来不良影响，请进行调整", "ServiceFlowFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0])).append("\r\n")
            .append(ResManager.loadKDString("【依赖资源】分录中:", "ServiceFlowFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0])).append("\r\n");
        for (String duplicateResId : duplicateResIds) {
            List<DynamicObject> resList = resRefRowMap.get(duplicateResId);
            sb.append('第');
            for (int i = 0; i < resList.size(); i++) {
                DynamicObject obj = resList.get(i);
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(obj.getString("seq"));
            }
            sb.append(ResManager.loadKDString("行引入了相同的资源", "ServiceFlowFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0])).append("\r\n");
        }
        return sb;
    }

    /**
     * When the stored flow is enabled, the save is cancelled and a Yes/No confirm opens;
     * confirmCallBack handles the answer under the id disable_flow, and the user has to save again
     * afterwards.
     */
    private void disableFlowConfirm(BeforeDoOperationEventArgs args) {
        if (this.isEnabled()) {
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_flow", this);
            this.getView().showConfirm(
                ResManager.loadKDString("服务流程已启用，是否禁用？", "ServiceFlowFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    /**
     * Reads the enable flag from the database rather than from the form, and only for a record
     * with a non-zero id opened in edit status; any other record counts as not enabled.
     */
    private boolean isEnabled() {
        Object id = getModel().getValue("id");
        if (D.l(id) != 0L && OperationStatus.EDIT == getView().getFormShowParameter().getStatus()) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(id, getModel().getDataEntityType().getName(),
                "enable");
            return D.x(model.get(ENABLE));
        } else {
            return false;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only a Yes on the disable_flow confirm acts; a No leaves the flow enabled and the save
        // already cancelled.
        if (evt.getResult() == MessageBoxResult.Yes && "disable_flow".equals(evt.getCallBackId())) {
            try {
                long id = D.l(getModel().getValue("id"));
                // 界面更新
                getModel().setValue("enable", Boolean.FALSE);
                // 数据库更新
                DB.execute(DBRoute.of("ISCB"), "UPDATE T_ISC_SERVICE_FLOW SET FENABLE = '0' WHERE FID = ?",
                    new Object[] {id});
                // 缓存更新
                ServiceFlowReleaser.disableDefine(id);
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("已禁用成功，请再次尝试保存!", "ServiceFlowFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]),
                    1000);
            } catch (Exception e) {
                // A failure in any of the three updates is shown as an error, and the steps that
                // ran before it stay applied.
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    /**
     * Checks variables and resources separately, so when both kinds are missing each gets its own
     * tip before false is returned.
     */
    private boolean hasMetaTypeVarAndResource() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        boolean hasMetaVariable = hasMetaType(dataEntity, VARIABLES, VAR_CATEGORY);

        if (!hasMetaVariable) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("启动方式为事件触发的服务流程至少配置一个集成对象类型的变量", "ServiceFlowFormPlugin_11",
                    "isc-iscb-platform-formplugin", new Object[0]));
        }
        boolean hasMetaResource = hasMetaType(dataEntity, RESOURCES, "res_category");
        if (!hasMetaResource) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("启动方式为事件触发的服务流程至少配置一个集成对象类型的资源", "ServiceFlowFormPlugin_12",
                    "isc-iscb-platform-formplugin", new Object[0]));
        }
        return hasMetaVariable && hasMetaResource;
    }

    /**
     * Gives true as soon as one row of the entry has category isc_metadata_schema; an empty entry
     * gives false.
     */
    private boolean hasMetaType(DynamicObject dataEntity, String entryField, String categoryType) {
        boolean hasMetaType = false;
        DynamicObjectCollection resources = dataEntity.getDynamicObjectCollection(entryField);
        for (DynamicObject resource : resources) {
            if ("isc_metadata_schema".equals(resource.get(categoryType))) {
                hasMetaType = true;
                break;
            }
        }
        return hasMetaType;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A form opened as a copy starts unversioned, unreleased and disabled; updateCache brings
        // the model cache in line with these direct writes on the data entity.
        Object iscopy = getView().getFormShowParameter().getCustomParam("iscopy");
        if (D.x(iscopy)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            dataEntity.set("version", 0);
            dataEntity.set("is_released", Boolean.FALSE);
            dataEntity.set("enable", 0);
            this.getModel().updateCache();
        }
        // setCategory runs on every bind, whether the form is a copy or not.
        setCategory();
    }

    private void setCategory() {
        // A classification_id passed by the opener presets the classification field; an empty
        // value leaves it alone.
        Object nodeId = getView().getFormShowParameter().getCustomParam("classification_id");
        if (!ObjectUtils.isEmpty(nodeId)) {
            this.getModel().setValue("classification", nodeId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("service_flow_editor".equals(operateKey)) {
            openFlowEditor(args);
        } else if ("save".equals(operateKey)) {
            // After a save the init_mode field can no longer be edited in this view.
            getView().setEnable(Boolean.FALSE, new String[] {INIT_MODE});
        } else if ("refresh_flow".equals(operateKey)) {
            // Recomputes the source columns of both grids from the current data source records.
            refreshDataSource(VARIABLES, "var_type", VAR_SOURCE);
            refreshDataSource(RESOURCES, "res_ref", RES_SOURCE_TEXT);
            getView().showSuccessNotification(
                ResManager.loadKDString("刷新成功!", "ServiceFlowFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * Replays resRefChanged for every row, with the row's current reference as both old and new
     * value, so each source column is recomputed from the latest records. A row with no reference
     * gets its source cleared.
     */
    private void refreshDataSource(String entryEntity, String type, String dataSourceProperty) {
        DynamicObjectCollection entries = getModel().getEntryEntity(entryEntity);
        ChangeData[] changeDataArray = new ChangeData[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i).getDynamicObject(type);
            changeDataArray[i] = new ChangeData(i, getModel().getDataEntity(), entry, entry);
        }
        for (ChangeData data : changeDataArray) {
            resRefChanged(new ChangeData[] {data}, entryEntity, dataSourceProperty);
        }
    }

    private void openFlowEditor(AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(this, args);
        // An id of 0 means the flow has not been saved yet, so the editor is not opened.
        if (D.l(id) == 0L) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请保存后再操作！", "ServiceFlowFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        if (id != null) {
            HashMap<String, Object> params = new HashMap<>();
            // The editor receives the flow id, its entity name and an editable flag, and opens in
            // a new tab.
            params.put("flow", id);
            params.put("ENTITY", "isc_service_flow");
            params.put("editable", Boolean.TRUE);
            FormOpener.showTabForm(this, "isc_service_flow_editor",
                ResManager.loadKDString("流程图", "ServiceFlowFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]), params, null);
        }
    }

    /**
     * Checks each row's value with CommonUtil.isIllegalString and stops at the first bad one; the
     * tip names the grid, the 1-based row number (seq + 1) and the offending value.
     */
    private boolean isIllegalName(String entryEntity, String property, String label) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryEntity);
        for (int seq = 0; seq < collection.size(); seq++) {
            DynamicObject item = (DynamicObject) collection.get(seq);
            String alias = item.getString(property);
            if (CommonUtil.isIllegalString(alias)) {
                String title = RESOURCES.equals(entryEntity)
                    ? ResManager.loadKDString("依赖资源", "ServiceFlowFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0])
                    : ResManager.loadKDString("流程变量", "ServiceFlowFormPlugin_17", "isc-iscb-platform-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%1$s第%2$s行%3$s命名不规范，%4$s只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'%5$s'",
                    "ServiceFlowFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]), title, seq + 1, label, label, alias));
                return true;
            }
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("proc_digest".equals(key)) {
            // The current digest text goes to the script form with proc_digest as the callback id,
            // which closedCallBack matches.
            ScriptTextUtil.openDigestScriptForm(this.getModel().getValue(key), this, key, key);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String action = event.getActionId();
        if ("proc_digest".equals(action)) {
            // Hands the closed script form's result back to the proc_digest field through
            // ScriptTextUtil.
            ScriptTextUtil.retryScriptFormCallBack(event, this, getModel(), action);
        }
    }

}
