/*
 * Backs a popup that edits a list of source-variable to target-variable mappings, each tied to a
 * value conversion rule resource of a service flow. The opener's custom params drive it. The
 * "editable" param chooses the mode: editable mode fills the rule combo from the flow's resources,
 * and read-only mode hides the editing buttons and shows each rule alias with its referenced name.
 * On OK in editable mode, the form values, entry rows and maps of rule resources and flow
 * variables are written into the same params map and returned to the parent. Variable fields open
 * a selector whose result comes back through closedCallBack, and retry script fields use the field
 * key as their callback action id.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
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
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 值转换编辑器 插件（弹出窗）
 */
public class ValueConversionEditorFormPlugin extends AbstractFormPlugin implements Const, RowClickEventListener {

    /**
     * Field keys of a flow resource row; the category value is compared with isc_value_conver_rule
     * to pick out rule resources.
     */
    private static final String RES_ALIAS = "res_alias";
    private static final String RES_CATEGORY = "res_category";
    /**
     * Key of the mapping entry, used both for the model entity and for the grid control.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));

        // Editable mode loads the flow so the rule combo has its items before the rows are set,
        // and the rows keep the raw rule alias as the combo value.
        if (editable) {
            String workFlowId = D.s(params.get("flow"));
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(workFlowId, "isc_service_flow");
            initValueConversionList(flow);
            setEntryEntityValue(params, true);
        } else {
            // Read-only mode hides new, delete and viewrule, sets VIEW status, and fills rows with
            // display text instead of the bare alias.
            this.getView().setVisible(Boolean.FALSE, "new");
            this.getView().setVisible(Boolean.FALSE, "delete");
            this.getView().setVisible(Boolean.FALSE, "viewrule");
            this.getView().setStatus(OperationStatus.VIEW);
            setEntryEntityValue(params, false);
        }
        // These header fields are set in both modes, after the entry rows.
        this.getModel().setValue("title", params.get("title"));
        this.getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        this.getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        this.getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
    }

    private void setEntryEntityValue(Map<String, Object> params, boolean isEdit) {
        List<Map<String, Object>> entryentity = (List<Map<String, Object>>) params.get("entryentity");
        // Without an entry list in the params, the grid is left as it is.
        if (entryentity == null) {
            return;
        }
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // The rows are replaced between beginInit and endInit, so endInit must be reached after
        // the batch creation.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("src_var");
        vs.addField("tar_var");
        vs.addField("value_conver_rule");
        for (Map<String, Object> entity : entryentity) {
            Object srcVar = entity.get("src_var");
            Object tarVar = entity.get("tar_var");
            Object rule = entity.get("value_conver_rule");
            if (isEdit) {
                vs.addRow(srcVar, tarVar, entity.get("value_conver_rule"));
            } else {
                // resourceInfo is the alias-keyed map built by getResourceInfo on an earlier OK;
                // in read-only mode it is read with no null check, so the params must carry it.
                Map<String, Map<String, Object>> resourceInfo = (Map<String, Map<String, Object>>) params.get("resourceInfo");
                Map<String, Object> ruleInfoMap = resourceInfo.get(rule);
                // When there is no info for the alias, ruleName is that null or empty map and no
                // suffix is added. For example, alias r1 with name Rate shows as "r1(Rate)", while
                // an unknown alias shows as "r1".
                Object ruleName = ObjectUtils.isEmpty(ruleInfoMap) ? ruleInfoMap : ruleInfoMap.get("res_ref_name");
                vs.addRow(srcVar, tarVar,  rule + (ObjectUtils.isEmpty(ruleName) ? "" : "(" + ruleName + ")"));
            }
        }
        // Existing rows are cleared first, so a repeated call replaces the rows rather than
        // appending to them.
        model.deleteEntryData(ENTRYENTITY);
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
    }

    private void initValueConversionList(DynamicObject flow) {
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        int size = resources.size();
        // Capacity is the count of all resources, but only resources of the rule category become
        // items.
        List<ComboItem> comboItems = new ArrayList<>(size);
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("value_conver_rule");
        for (DynamicObject resource : resources) {
            if (!"isc_value_conver_rule".equals(D.s(resource.get(RES_CATEGORY)))) {
                continue;
            }

            String resAlias = D.s(resource.get(RES_ALIAS));
            String name = D.s(resource.get("res_ref.name.zh_CN"));
            ComboItem comboItem = new ComboItem();
            // The item value is the alias, which the rows store and getRuleId later matches; the
            // caption is built from the zh_CN name and the alias.
            comboItem.setValue(resAlias);
            comboItem.setCaption(new LocaleString(Util.getVarOrResName(name, resAlias)));
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is registered here, but click does nothing for it; its work runs in
        // afterDoOperation once its operation succeeds.
        this.addClickListeners("btnok", "src_var", "tar_var", "wait_for_premise", "wait_for_on_failed");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Only the btnok and viewrule operations are handled; any other key gets only the
        // superclass behaviour.
        if (operateKey.equals("btnok")) {
            operationIsBtnok(evt);
        } else if (operateKey.equals("viewrule")) {
            operationIsViewRule();
        }
    }

    private void operationIsViewRule() {
        // The checks run in order: at least one row, exactly one selected row, and a rule set on
        // that row. Each failure shows a tip and stops.
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        if (rowCount < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请配置【源值/目标值映射】关系列表！", "ValueConversionEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要查看值转换规则的所在行！", "ValueConversionEditorFormPlugin_1", "isc-iscb-platform-formplugin"));
            return;
        }
        DynamicObject entryentity = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows[0]);
        if (null != entryentity) {
            Object value_conver_rule = entryentity.get("value_conver_rule");
            if (value_conver_rule == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择值转换规则！", "ValueConversionEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
                return;
            }
            // Opens the rule form by the referenced id resolved from the row's alias.
            FormOpener.showView(this, "isc_value_conver_rule", getRuleId(value_conver_rule));
        }
    }

    private Object getRuleId(Object value_conver_rule) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The flow is reloaded from the id in the params instead of being kept from
        // beforeBindData.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(customParams.get("flow"), "isc_service_flow");
        // 0 is returned when the flow is not found or when no rule resource has a matching alias.
        Object ruleId = 0;
        if (null == flow) {
            return ruleId;
        }
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        for (DynamicObject resource : resources) {
            if (!resource.getString(RES_CATEGORY).equals("isc_value_conver_rule")) {
                continue;
            }
            String resAlias = D.s(resource.get(RES_ALIAS));
            Object refId = resource.get("res_ref.id");
            // The first rule resource whose alias equals the row's value wins.
            if (value_conver_rule.equals(resAlias)) {
                ruleId = refId;
                break;
            }
        }

        return ruleId;
    }

    private void operationIsBtnok(AfterDoOperationEventArgs evt) {
        OperationResult operationResult = evt.getOperationResult();
        // A failed operation or a missing result does nothing, and the form stays open.
        if (null != operationResult && operationResult.isSuccess()) {
            boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
            // Read-only mode only closes the form, without returning data.
            if (!editable) {
                this.getView().close();
                return;
            }
            // The custom params map itself is filled and handed back, so the parent also gets the
            // original keys such as flow and editable along with the edited values.
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            params.put("title", this.getModel().getValue("title"));
            params.put("value_conver_rule", this.getModel().getValue("value_conver_rule"));
            params.put("save_state_on_success", this.getModel().getValue("save_state_on_success"));
            params.put("wait_for_on_failed", this.getModel().getValue("wait_for_on_failed"));
            params.put("wait_for_premise", this.getModel().getValue("wait_for_premise"));

            DynamicObject flow = BusinessDataServiceHelper.loadSingle(params.get("flow"), "isc_service_flow");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Rows become a list of maps under entryentity, the shape setEntryEntityValue reads
            // when the popup is opened again with these params.
            params.put(ENTRYENTITY, DynamicObjectUtil.objectCollection2List(entryEntity));
            // resourceInfo feeds the read-only display of rule names; variableInfo maps each
            // variable name to its category.
            params.put("resourceInfo", getResourceInfo(flow));
            params.put("variableInfo", getVariableInfo(flow));
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    private Map<String, Object> getVariableInfo(DynamicObject flow) {
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        Map<String, Object> variableInfoMap = new HashMap<>(variables.size());
        for (DynamicObject variable : variables) {
            Map<String, Object> variableInfo = new HashMap<>(1);
            String var_name = variable.getString("var_name");
            String res_category = variable.getString("var_category");
            variableInfo.put("var_category", res_category);
            // A duplicate var_name overwrites the earlier entry, so the last variable with that
            // name wins.
            variableInfoMap.put(var_name, variableInfo);
        }
        return variableInfoMap;
    }

    private Map<String, Object> getResourceInfo(DynamicObject flow) {
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Map<String, Object> resourceInfoMap = new HashMap<>(resources.size());
        for (DynamicObject resource : resources) {
            if (!"isc_value_conver_rule".equals(D.s(resource.get(RES_CATEGORY)))) {
                continue;
            }
            String resAlias = D.s(resource.get(RES_ALIAS));
            String name = D.s(resource.get("res_ref.name.zh_CN"));
            Map<String, Object> resourceInfo = new HashMap<>(1);
            resourceInfo.put("res_ref_name",name);
            // Only rule-category resources are kept, keyed by alias and holding just res_ref_name;
            // a duplicate alias keeps the last one.
            resourceInfoMap.put(resAlias, resourceInfo);
        }
        return resourceInfoMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
        // The variable selector opens in both modes, and the field key is passed along so the
        // chosen value can be written back to the same field.
        if ("src_var".equals(key) || "tar_var".equals(key)) {
            Map<String, Object> param = new HashMap<>(3);
            param.put("flow_id", this.getView().getFormShowParameter().getCustomParams().get("flow"));
            param.put("key", key);
            FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择变量", "ValueConversionEditorFormPlugin_3", "isc-iscb-platform-formplugin"),
                    param, "get_simple_value");
        } else if (editable) {
            // Script fields open only in editable mode, and the field key doubles as the callback
            // action id that closedCallBack matches.
            if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)) {
                ScriptTextUtil.openRetryScriptForm(this.getModel().getValue(key), this, key, key);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if (action.equals("get_simple_value")) {
            Object returnData = evt.getReturnData();
            // The selector returns the target field key and the chosen full_number, which becomes
            // that field's value; any other return data, including null, is ignored.
            if (returnData instanceof Map) {
                String key = D.s(((Map<String, Object>) returnData).get("key"));
                String value = D.s(((Map<String, Object>) returnData).get("full_number"));
                this.getModel().setValue(key, value);
            }
        } else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
            // Script editor results are handled by ScriptTextUtil for the field named by the
            // action id.
            ScriptTextUtil.retryScriptFormCallBack(evt, this, this.getModel(), action);
        }
    }
}
