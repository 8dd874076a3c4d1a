/*
 * Backs a form for choosing an API or function and mapping its input and output parameters, opened
 * with custom parameters and handing the edited settings back to the caller. When the form opens,
 * the saved settings go into the model. In editable mode the parameter rows are rebuilt from the
 * selected definition, and saved values are kept by parameter name. In read-only mode the rows
 * come straight from the saved maps. A successful "returndata" operation checks that the type
 * matches the alias, packs the model back into the parameter map and returns it to the parent
 * form. Closing a viewed definition rebuilds the rows from it, keeping the values entered so far.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.constant.IscMetaEnum;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.api.ApiResourceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ApiFunctionEditorFormPlugin extends AbstractFormPlugin implements Const {
    private static final String PARAM_INPUT_NAME = "param_input_name";
    private static final String PARAM_INPUT_TITLE = "param_input_title";
    private static final String PARAM_INPUT_TYPE = "param_input_type";
    private static final String PARAM_INPUT_VALUE = "param_input_value";
    private static final String PARAM_INPUT_VAR = "param_input_var";

    private static final String PARAM_OUTPUT_NAME = "param_output_name";
    private static final String PARAM_OUTPUT_TITLE = "param_output_title";
    private static final String PARAM_OUTPUT_TYPE = "param_output_type";
    private static final String PARAM_OUTPUT_VAR = "param_output_var";

    private static final String ENTRYENTITY_INPUT = "entryentity_input";
    private static final String ENTRYENTITY_OUTPUT = "entryentity_output";

    private static final String FUNC = "func";
    private static final String FUNC_TYPE = "func_type";
    private static final String INPUT = "input";
    private static final String OUTPUT = "output";

    /**
     * Keys inside each per-parameter map of the input and output custom parameters, holding the
     * constant value and the bound variable.
     */
    private static final String FIXED_VALUE = "fixed_value";
    private static final String VAR_VALUE = "var_value";

    private static final String VIEW = "view";

    /**
     * Action id of the close callback used when a definition is opened for viewing; closedCallBack
     * matches on it to refresh the parameter rows.
     */
    public static final String OPEN_API_VIEW = "openApiView";
    public static final String CALLER = "caller";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        getModel().setValue("title", params.get("title"));

        // The alias is kept in a local because setEntries needs it to choose how the parameter
        // rows are filled.
        String alias = D.s(params.get(FUNC));
        getModel().setValue(FUNC, alias);
        String caller = D.s(params.get(CALLER));
        getModel().setValue(CALLER, caller);

        // D.x turns the flag into a boolean, the same conversion isEditable relies on.
        getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));

        setEntries(params, alias);
    }

    /**
     * There are three cases: editable with an alias loads rows from the definition; read-only
     * loads rows from the saved maps and locks the view; editable without an alias leaves both
     * entries untouched.
     */
    private void setEntries(Map<String, Object> params, String alias) {
        if (isEditable() && !StringUtil.isEmpty(alias)) {
            setEntriesByAlias(alias);
        } else if (!isEditable()) {
            // In read-only mode the type is copied as given instead of being resolved from the
            // alias as setEntriesByAlias does.
            getModel().setValue(FUNC_TYPE, params.get(FUNC_TYPE));
            EditorUtil.setInstCombo(this, FUNC, "description");
            setInstInputEntry(params);
            setInstOutputEntry(params);
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    private boolean isEditable() {
        return D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
    }

    /**
     * Resolves the type from the alias and fills the combo for that type before loading the
     * definition, because the rows depend on both type and object.
     */
    private void setEntriesByAlias(String alias) {
        String type = EditorUtil.getTypeByalias(this, alias);
        this.getModel().setValue(FUNC_TYPE, type);

        setCombo(type);

        DynamicObject obj = EditorUtil.getObjByAlias(this, type, alias);

        List<Map<String, String>> inputs = getInputList(type, obj);
        setEditableInputEntry(inputs);

        List<Map<String, String>> outputs = getOutputList(type, obj);
        setEditableOutputEntry(outputs);
    }

    /**
     * Each key of the saved output map becomes one row; its value map supplies type, description
     * and bound variable in the same shape setOutputParamsReturnData writes.
     */
    private void setInstOutputEntry(Map<String, Object> params) {
        Map<String, Map<String, String>> outputs = (Map<String, Map<String, String>>) params.get(OUTPUT);
        DynamicObjectCollection param_entryentity = this.getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
        // Clearing first stops rows from an earlier load from piling up.
        param_entryentity.clear();
        for (Map.Entry<String, Map<String, String>> output : outputs.entrySet()) {
            DynamicObject item = param_entryentity.addNew();
            item.set(PARAM_OUTPUT_NAME, output.getKey());
            item.set(PARAM_OUTPUT_TYPE, output.getValue().get("type"));
            item.set(PARAM_OUTPUT_TITLE, output.getValue().get("description"));
            item.set(PARAM_OUTPUT_VAR, output.getValue().get(VAR_VALUE));
        }
    }

    /**
     * Mirror of setInstOutputEntry for inputs, which also carry a constant value next to the
     * variable.
     */
    private void setInstInputEntry(Map<String, Object> params) {
        Map<String, Map<String, String>> inputs = (Map<String, Map<String, String>>) params.get(INPUT);
        DynamicObjectCollection param_entryentity = this.getModel().getEntryEntity(ENTRYENTITY_INPUT);
        param_entryentity.clear();
        for (Map.Entry<String, Map<String, String>> input : inputs.entrySet()) {
            DynamicObject item = param_entryentity.addNew();
            item.set(PARAM_INPUT_NAME, input.getKey());
            item.set(PARAM_INPUT_TYPE, input.getValue().get("type"));
            item.set(PARAM_INPUT_TITLE, input.getValue().get("description"));
            item.set(PARAM_INPUT_VALUE, input.getValue().get(FIXED_VALUE));
            item.set(PARAM_INPUT_VAR, input.getValue().get("var_value"));
        }
    }

    /**
     * Only the choices offered by the func combo are replaced; the currently stored func value is
     * not cleared.
     */
    private void setCombo(String entityType) {
        List<ComboItem> items = EditorUtil.getComboItems(this, entityType);
        ComboEdit combo = (ComboEdit) this.getView().getControl(FUNC);
        combo.setComboItems(items);
    }

    /**
     * Walks every ApiResourceType and takes the outputs of the one whose string form equals the
     * name; if none matches the result stays null.
     */
    private List<Map<String, String>> getOutputList(String entityName, DynamicObject api) {
        List<Map<String, String>> outputs = null;
        for (ApiResourceType value : ApiResourceType.values()) {
            if (String.valueOf(value).equals(entityName)) {
                outputs = value.getOutput(api);
            }
        }
        return outputs;
    }

    /**
     * Same lookup as getOutputList, but asks the matching ApiResourceType for its input
     * definitions.
     */
    private List<Map<String, String>> getInputList(String entityType, DynamicObject obj) {
        List<Map<String, String>> inputs = null;
        for (ApiResourceType value : ApiResourceType.values()) {
            if (String.valueOf(value).equals(entityType)) {
                inputs = value.getInput(obj);
            }
        }
        return inputs;
    }

    /**
     * Row names, types and titles come from the definition, while the bound variable is restored
     * from the "output" custom parameter by parameter name; for example a definition row "result"
     * gets the variable saved under "result", and saved names no longer in the definition are
     * dropped.
     */
    private void setEditableOutputEntry(List<Map<String, String>> outputs) {
        IDataModel model = this.getModel();
        model.getDataEntity(true);
        DynamicObjectCollection param_entryentity = this.getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
        param_entryentity.clear();
        for (Map<String, String> output : outputs) {
            DynamicObject item = param_entryentity.addNew();
            item.set(PARAM_OUTPUT_NAME, output.get(PARAM_OUTPUT_NAME));
            item.set(PARAM_OUTPUT_TYPE, output.get(PARAM_OUTPUT_TYPE));
            // Titles are cut with StringUtil.trim(…, 250), and setOutputParamsReturnData applies
            // the same limit on the way back.
            item.set(PARAM_OUTPUT_TITLE, StringUtil.trim(output.get(PARAM_OUTPUT_TITLE), 250));
            // The saved map is read again for each row; it can be null on first use, in which case
            // rows get no variable.
            Map<String, Map<String, String>> outputMap = (Map<String, Map<String, String>>) (getView().getFormShowParameter().getCustomParam(OUTPUT));
            if (outputMap != null) {
                Map<String, String> out = (Map<String, String>) outputMap.get(output.get(PARAM_OUTPUT_NAME));
                if (out != null) {
                    item.set(PARAM_OUTPUT_VAR, out.get(VAR_VALUE));
                }
            }
        }
        // The model changes are pushed to the client grid, which does not refresh on its own.
        this.getView().updateView(ENTRYENTITY_OUTPUT);
    }

    /**
     * Same rebuild as setEditableOutputEntry for inputs: a definition row "code" whose saved entry
     * is {fixed_value: "A"} gets constant "A" and that entry's variable, while names missing from
     * the saved map stay blank.
     */
    private void setEditableInputEntry(List<Map<String, String>> inputs) {
        IDataModel model = this.getModel();
        model.getDataEntity(true);
        DynamicObjectCollection param_entryentity = this.getModel().getEntryEntity(ENTRYENTITY_INPUT);
        param_entryentity.clear();
        for (Map<String, String> input : inputs) {
            DynamicObject item = param_entryentity.addNew();
            item.set(PARAM_INPUT_NAME, input.get(PARAM_INPUT_NAME));
            item.set(PARAM_INPUT_TYPE, input.get(PARAM_INPUT_TYPE));
            item.set(PARAM_INPUT_TITLE, StringUtil.trim(input.get(PARAM_INPUT_TITLE), 250));
            Map<String, Map<String, String>> inputMap = (Map<String, Map<String, String>>) (getView().getFormShowParameter().getCustomParam(INPUT));
            if (inputMap != null) {
                Map<String, String> in = inputMap.get(input.get(PARAM_INPUT_NAME));
                if (in != null) {
                    item.set(PARAM_INPUT_VALUE, in.get(FIXED_VALUE));
                    item.set(PARAM_INPUT_VAR, in.get(VAR_VALUE));
                }
            }
        }
        this.getView().updateView(ENTRYENTITY_INPUT);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changing the type only reloads the func choices; the rows are rebuilt once a func is
        // picked.
        if (FUNC_TYPE.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change record is read, so the handler assumes one changed value per
            // event.
            String entityName = D.s(changeSet[0].getNewValue());
            setCombo(entityName);
        } else if (FUNC.equals(name)) {
            // The type is read from the model rather than the event, so it must already be set
            // before func changes.
            String entityName = D.s(getModel().getValue(FUNC_TYPE));
            ChangeData[] changeSet = e.getChangeSet();
            String newValue = D.s(changeSet[0].getNewValue());
            DynamicObject obj = EditorUtil.getObjByAlias(this, entityName, newValue);

            List<Map<String, String>> inputs = getInputList(entityName, obj);
            setEditableInputEntry(inputs);

            List<Map<String, String>> outputs = getOutputList(entityName, obj);
            setEditableOutputEntry(outputs);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two variable fields, the view button and the two retry-script fields all raise click
        // events, and click dispatches on the control key.
        this.addClickListeners(new String[]{PARAM_INPUT_VAR, PARAM_OUTPUT_VAR, VIEW, "wait_for_premise", "wait_for_on_failed"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        String key = ((Control) src).getKey();
        // Any exception, including the IscBizException raised by openObjForm and checkTypeAndApi,
        // is turned into a tip notification instead of breaking the form.
        try {
            if (VIEW.equals(key)) {
                openObjForm();
            } else if (Arrays.asList(PARAM_INPUT_VAR, PARAM_OUTPUT_VAR).contains(key)) {
                EditorUtil.selectVariableProperty(this, key);
            } else if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)) {
                // The key is passed as both the field and the callback action, which is why
                // closedCallBack matches on the same two names.
                ScriptTextUtil.openRetryScriptForm(this.getModel().getValue(key), this, key, key);
            }

        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        try {
            // A read-only form closes after any operation without returning data.
            if (!isEditable()) {
                getView().close();
                return;
            }
            // In editable mode only a successful "returndata" operation returns data; if
            // checkTypeAndApi throws, nothing is returned, the form stays open and the message
            // shows as a tip.
            if ("returndata".equals(evt.getOperateKey()) && evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
                checkTypeAndApi();
                setReturnData();
                getView().close();
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * Compares the selected type with the type resolved from the alias; a mismatch, for example
     * after the type is changed without picking a new func, raises an error naming the expected
     * resource type.
     */
    private void checkTypeAndApi() {
        String type = D.s(this.getModel().getValue(FUNC_TYPE));
        String alias = D.s(this.getModel().getValue(FUNC));
        if (!type.equals(EditorUtil.getTypeByAlias(this, alias)))
            throw new IscBizException(String.format(ResManager.loadKDString("请在函数&API选择一个%s,如果下拉列表为空，需要在流程属性中引入对应的资源。",
                    "ApiFunctionEditorFormPlugin_3", "isc-iscb-platform-formplugin"), IscMetaEnum.valueOf(type).getName()));
    }

    /**
     * An empty alias stops with a prompt before any lookup; the type check also runs before the
     * view opens, so a mismatched pair is never shown.
     */
    private void openObjForm() {
        String alias = D.s(getModel().getValue(FUNC));
        if (StringUtil.isEmpty(alias)) {
            throw new IscBizException(ResManager.loadKDString("请选择一个api或函数。",
                    "ApiFunctionEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
        }

        String entityName = D.s(this.getModel().getValue(FUNC_TYPE));
        long id = EditorUtil.getIdByAlias(this, alias);
        // The callback lets closedCallBack rebuild the rows once the viewed definition is closed.
        CloseCallBack closeCallBack = new CloseCallBack(this, OPEN_API_VIEW);
        checkTypeAndApi();
        EditorUtil.showView(this, entityName, id, closeCallBack);
    }

    /**
     * Starts from the form's custom parameters so keys not rewritten here reach the parent
     * unchanged; the rest are overwritten from the model.
     */
    private void setReturnData() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        params.put("title", getModel().getValue("title"));

        String alias = D.s(this.getModel().getValue(FUNC));
        params.put(FUNC, alias);
        String funType = D.s(this.getModel().getValue(FUNC_TYPE));
        params.put(FUNC_TYPE, funType);
        params.put(CALLER, D.s(this.getModel().getValue(CALLER)));
        // The description is looked up again from the alias rather than taken from the model.
        params.put("description", EditorUtil.getDescByAlias(this, alias));
        params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
        params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
        params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
        setInputParamsReturnData(params);
        setOutputParamsReturnData(params);
        this.getView().returnDataToParent(params);
    }

    private void setInputParamsReturnData(Map<String, Object> params) {
        DynamicObjectCollection param_entryentity = getModel().getEntryEntity(ENTRYENTITY_INPUT);
        // A LinkedHashMap keeps rows in grid order; two rows with the same name collapse into one
        // key, where the later row's values win but the key keeps the first row's position.
        Map<String, Object> input = new LinkedHashMap<String, Object>(param_entryentity.size());
        for (DynamicObject entry : param_entryentity) {
            // The capacity fits the four keys stored per row.
            Map<String, Object> line = new HashMap<String, Object>(4);
            line.put("type", entry.getString(PARAM_INPUT_TYPE));
            line.put("description", StringUtil.trim(entry.getString(PARAM_INPUT_TITLE), 250));
            line.put(FIXED_VALUE, entry.getString(PARAM_INPUT_VALUE));
            line.put(VAR_VALUE, entry.getString(PARAM_INPUT_VAR));
            input.put(entry.getString(PARAM_INPUT_NAME), line);
        }
        params.put("input", input);
    }

    private void setOutputParamsReturnData(Map<String, Object> params) {
        DynamicObjectCollection param_entryentity = getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
        Map<String, Object> output = new LinkedHashMap<String, Object>(param_entryentity.size());
        for (DynamicObject entry : param_entryentity) {
            // Output rows carry three keys because there is no constant value.
            Map<String, Object> line = new HashMap<String, Object>(3);
            line.put("type", entry.getString(PARAM_OUTPUT_TYPE));
            line.put("description", StringUtil.trim(entry.getString(PARAM_OUTPUT_TITLE), 250));
            line.put(VAR_VALUE, entry.getString(PARAM_OUTPUT_VAR));
            output.put(entry.getString(PARAM_OUTPUT_NAME), line);
        }
        params.put("output", output);
    }

    private void clearEntry(String entryEntityInput) {
        IDataModel model = this.getModel();
        model.getDataEntity(true);
        DynamicObjectCollection param_entryentity = this.getModel().getEntryEntity(entryEntityInput);
        param_entryentity.clear();
        this.getView().updateView(entryEntityInput);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        // "get_property" is the variable picker's result, handed to EditorUtil to write into the
        // model.
        if ("get_property".equals(action))
            EditorUtil.setReturnDataAfterChosedVar(this.getModel(), evt);
        else if (OPEN_API_VIEW.equals(action) && isEditable()) {
            String alias = D.s(this.getModel().getValue(FUNC));
            Map<String, Object> edited = new HashMap<String, Object>();
            setInputParamsReturnData(edited);
            setOutputParamsReturnData(edited);
            this.getView().getFormShowParameter().setCustomParam(INPUT, edited.get(INPUT));
            this.getView().getFormShowParameter().setCustomParam(OUTPUT, edited.get(OUTPUT));
            setEntriesByAlias(alias);
        } else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
            ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
        }
    }
}
