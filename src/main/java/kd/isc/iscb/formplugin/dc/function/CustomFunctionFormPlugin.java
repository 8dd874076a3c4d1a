/*
 * Form plugin for editing a custom script function: its number, its parameter rows in
 * function_entries, its result rows in result_entries, and its script text. The script button
 * sends the current remark, script, bill status and the parameter and result names to the script
 * editor, both as plain variables and as hint entries. The closing callback for action get_script
 * writes the edited remark and script back into the form. On save, the number must match PATTERN
 * and the script must compile, or the save is cancelled with a message. After a successful test
 * operation, the saved record is reloaded and its metadata, plus the script now in the form, is
 * passed to the isc_function_test form.
 */
package kd.isc.iscb.formplugin.dc.function;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

public class CustomFunctionFormPlugin extends AbstractFormPlugin {

    /**
     * A letter followed by letters, digits or underscores: "calc_1" passes, while "1calc" and
     * "my-fn" fail.
     */
    private static final String PATTERN ="^[a-zA-Z][a-zA-Z0-9_]*$";
    private static final String FUNCTION_ENTRIES = "function_entries";
    private static final String RESULT_ENTRIES = "result_entries";
    /**
     * Field key that holds the script text itself; the remark shown with it lives in "script_jst".
     */
    private static final String SCRIPT_JSP_TAG = "script_jst_tag";
    private static final String NUMBER = "number";

    private static final String SCRIPT_BTN = "script_btn";

    static{
        // Runs once, when the class loads, before any instance handles events.
        Functions.init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{SCRIPT_BTN});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // Only the script button is handled; clicks on other controls just reach the superclass.
        if ((src instanceof Button) && SCRIPT_BTN.equals(((Button) src).getKey())) {
                Map<String, Object> params = new HashMap<>();
                params.put("remark", getModel().getValue("script_jst"));
                params.put("script", getModel().getValue(SCRIPT_JSP_TAG));
                // Adds billStatus to the same params map, so the editor receives the form's
                // current bill status.
                this.setBillStatus(params);
                params.put("env", "user_defined_function");
                // 所有入参及出参
                params.put("context_variables", this.getInnerVars());
                // The hint list has the same order as context_variables: parameters first, then
                // results.
                params.put("dynamic_tips", this.getInnerVarsTip());
                FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "CustomFunctionFormPlugin_0","isc-iscb-platform-formplugin"), params, "get_script");
        }
    }

    /**
     * Collects the function_name of every parameter row, followed by the result_name of every
     * result row, in row order; both tables empty gives an empty list.
     */
    private List<String> getInnerVars() {
        int paramSize = this.getView().getModel().getEntryRowCount(FUNCTION_ENTRIES);
        int resultSize = this.getView().getModel().getEntryRowCount(RESULT_ENTRIES);
        List<String> innerVars = new ArrayList<>(paramSize+resultSize);
        for (int i = 0; i < paramSize; i++) {
            String field = this.getView().getModel().getEntryRowEntity(FUNCTION_ENTRIES, i).getString("function_name");
            innerVars.add(field);
        }
        for (int i = 0; i < resultSize; i++) {
            String field = this.getView().getModel().getEntryRowEntity(RESULT_ENTRIES, i).getString("result_name");
            innerVars.add(field);
        }
        return innerVars;
    }

    /**
     * Builds one hint per row, for example function_name "x" with function_title "amount" gives
     * title "x // amount" and text "x".
     */
    private List<Map<String, Object>> getInnerVarsTip() {
        int paramSize = this.getView().getModel().getEntryRowCount(FUNCTION_ENTRIES);
        int resultSize = this.getView().getModel().getEntryRowCount(RESULT_ENTRIES);
        List<Map<String, Object>> inneTips = new ArrayList<>(paramSize+resultSize);
        for (int i = 0; i < paramSize; i++) {
            Map<String, Object> tip = new HashMap<>();
            String field = this.getView().getModel().getEntryRowEntity(FUNCTION_ENTRIES, i).getString("function_name");
            String fieldDesc = this.getView().getModel().getEntryRowEntity(FUNCTION_ENTRIES, i).getString("function_title");
            tip.put("title",field + " // "+fieldDesc );
            tip.put("text",field );
            inneTips.add(tip);
        }
        for (int i = 0; i < resultSize; i++) {
            Map<String, Object> tip = new HashMap<>();
            String field = this.getView().getModel().getEntryRowEntity(RESULT_ENTRIES, i).getString("result_name");
            String fieldDesc = this.getView().getModel().getEntryRowEntity(RESULT_ENTRIES, i).getString("result_title");
            tip.put("title",field + " // "+fieldDesc );
            tip.put("text",field );
            inneTips.add(tip);
        }
        return inneTips;
    }

    private void setBillStatus(Map<String, Object> params) {
        // Assumes the form was shown with a BillShowParameter; any other show parameter makes this
        // cast throw.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        params.put("billStatus", billShowParameter.getBillStatus());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        // Only the editor opened by click carries this action id; other child forms closing are
        // ignored here.
        if (action.equals("get_script")) {
            Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
            // A null return (the editor closed without returning data) leaves the current remark
            // and script untouched.
            if (params != null) {
                this.getModel().setValue("script_jst", params.get("remark"));
                this.getModel().setValue(SCRIPT_JSP_TAG, params.get("script"));
                this.getView().updateView();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Switches off the changed-data check on close, so closing is not held up by unsaved
        // edits.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Validation applies only to the Save operation; other operations pass straight through.
        if (e.getSource() instanceof Save) {
            // 函数名称以字母开头，包含字母数字下划线
            String number = String.valueOf(this.getModel().getValue(NUMBER));
            if(!number.matches(PATTERN)){
                this.getView().showTipNotification(ResManager.loadKDString("函数名必须以字母开头，仅包含字母、数字、下划线.", "CustomFunctionFormPlugin_1","isc-iscb-platform-formplugin"));
                e.setCancel(true);
                // Returning here skips the script check, so only one message is shown per failed
                // save.
                return;
            }
            // 校验脚本，必须可编译通过
            String script = D.s(getModel().getValue(SCRIPT_JSP_TAG));
            // checkScriptValid shows its own message, so this branch only cancels.
            if (!checkScriptValid(script)){
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * An empty script gives a tip and false; a non-empty one is compiled, and any exception is
     * shown with its message and gives false.
     */
    private boolean checkScriptValid(String script) {
        if (!ObjectUtils.isEmpty(script)){
            try {
                Script.compile(script);
                return  true;
            }catch (Exception e){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("输入的内容不合法，错误原因：%s", "CustomFunctionFormPlugin_6","isc-iscb-platform-formplugin"), e.getMessage()));
                return false;
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("请填写脚本信息.", "CustomFunctionFormPlugin_2","isc-iscb-platform-formplugin"));
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        // The key is compared ignoring case, so "Test" or "TEST" also runs the test.
        if (operationKey.equalsIgnoreCase("test")) {
            this.customFunctionTest(evt);
        }
    }

    private void customFunctionTest(AfterDoOperationEventArgs evt) {
        // The operation must have saved the record first; with no successful pk the user is told
        // to save.
        List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
        if (successPkIds.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据.", "CustomFunctionFormPlugin_4","isc-iscb-platform-formplugin"));
        } else {
            // Only the first successful pk is used, since the form edits one function.
            QFilter qFilter = new QFilter("id", "=", successPkIds.get(0));
            // The selected fields omit the script, which is why the script below comes from the
            // form model instead.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("isc_custom_function",
                    "name,number,remark,function_entries.function_name,function_entries.function_title,function_entries.function_type,result_entries.result_name,result_entries.result_type", new QFilter[]{qFilter});
            // Covers a pk that no longer loads, with the same save-first tip.
            if (null == dynamicObject){
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据.", "CustomFunctionFormPlugin_4","isc-iscb-platform-formplugin"));
                return;
            }
            String script = D.s(getModel().getValue(SCRIPT_JSP_TAG));
            // Holds exactly the six entries put below.
            Map<String, Object> params = new HashMap<>(6);
            params.put("name", dynamicObject.getString("name"));
            params.put("number",  dynamicObject.getString(NUMBER));
            params.put("remark", dynamicObject.getString("remark"));
            params.put("script", script);
            params.put(FUNCTION_ENTRIES, getFunctionEntry(dynamicObject));
            params.put(RESULT_ENTRIES, getResultEntries(dynamicObject));
            FormOpener.showForm(this, "isc_function_test", ResManager.loadKDString("自定义函数测试", "CustomFunctionFormPlugin_5","isc-iscb-platform-formplugin"), params, null);
        }
    }

    /**
     * Turns each parameter row into a three-item list [name, title, type], for example ["x",
     * "amount", "decimal"], keeping row order.
     */
    private List<List<Object>> getFunctionEntry(DynamicObject dynamicObject) {
        DynamicObjectCollection function_entries = dynamicObject.getDynamicObjectCollection(FUNCTION_ENTRIES);
        List<List<Object>> entry =  new ArrayList<>(function_entries.size());
        for (DynamicObject dy : function_entries){
            List<Object> row =  new ArrayList<>(3);
            row.add(dy.getString("function_name"));
            row.add(dy.getString("function_title"));
            row.add(dy.getString("function_type"));
            entry.add(row);
        }
        return entry;
    }
    /**
     * Maps each result_name to its result_type in row order.
     */
    private Map<String, Object> getResultEntries(DynamicObject dynamicObject) {
        DynamicObjectCollection result_entries = dynamicObject.getDynamicObjectCollection(RESULT_ENTRIES);
        // LinkedHashMap keeps the result rows in their original order for the test form.
        Map<String, Object> map = new LinkedHashMap<>(result_entries.size());
        for (DynamicObject dy : result_entries){
            // A repeated result_name keeps its first position but takes the type from the later
            // row.
            map.put(dy.getString("result_name"),dy.getString("result_type"));
        }
        return map;
    }


}
