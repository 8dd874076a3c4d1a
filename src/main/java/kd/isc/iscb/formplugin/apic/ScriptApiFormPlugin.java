/*
 * Form plugin for a script-defined API bill. On bind it can fill the bill from a WSDL operation
 * passed in as JSON, turning nested parameters into input and output entry rows with dotted paths,
 * and it hides edit buttons on unsaved or preset records. Before save it checks resource aliases
 * and that both entry lists yield a schema; when a resource reference changes it rejects service
 * flows that are not manually started and fills in a random alias. The script button opens an
 * editor seeded with variables from the entries plus #params and #request, and the editor's close
 * callback writes the script back.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.sf.ServiceFlowFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.api.wsdl.WsdlOperation;
import kd.isc.iscb.platform.core.api.wsdl.WsdlParameter;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportScriptApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.external.CommonApiDocBuilder;
import kd.isc.iscb.platform.core.connector.apic.doc.external.ExportExternalApiDocUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.external.Pdf;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class ScriptApiFormPlugin extends AbstractApiFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 根据传入的WSDL操作信息填充单据数据
        initDataByOperInfo();

        // An id of zero or less means the record has not been saved yet, so the modify button
        // stays hidden until it has one.
        if (D.l(getModel().getValue("id")) <= 0) {
            getView().setVisible(Boolean.FALSE, "bar_modify");  //保存后再显示修改按钮
        }

        //预置数据不允许编辑
        boolean preset = D.x(getModel().getValue("preset"));
        if(preset){
            getView().setVisible(Boolean.FALSE, "bar_save", "bar_modify", "enable_btn","tbldel");
        }
    }

    /**
     * Fills the bill only when the caller passed an "operation_data" custom parameter holding a
     * WsdlOperation as JSON. Number and name both take the operation name, and the entries are
     * rebuilt from its parameters. The parameter is then cleared, so a later bind on the same view
     * finds null and does not overwrite what the user has edited since.
     */
    private void initDataByOperInfo() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operation_data = formShowParameter.getCustomParam("operation_data");
        if (operation_data != null) {
            WsdlOperation wsdlOperation = (WsdlOperation) JSON.parseObject(D.s(operation_data), WsdlOperation.class);
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("number", wsdlOperation.getName());
            obj.set("name", wsdlOperation.getName());
            obj.set("openapi_version", "2");
            obj.set("not_publish", Boolean.FALSE);
            obj.set("namespace", wsdlOperation.getTargetNamespace());
            this.setInputEntries(wsdlOperation, obj);
            this.setOutputEntries(wsdlOperation, obj);
            formShowParameter.setCustomParam("operation_data", null);
            getView().updateView();
        }
    }

    /**
     * The output entries are cleared first so a refill does not append duplicates; with no output
     * parameter the entries stay empty and wsoutputparam keeps its old value.
     */
    private void setOutputEntries(WsdlOperation operationInfo, DynamicObject obj) {
        DynamicObjectCollection outputs = obj.getDynamicObjectCollection("outputs");
        outputs.clear();
        WsdlParameter outputParam = operationInfo.getOutputParam();
        if (outputParam != null) {
            obj.set("wsoutputparam", outputParam.getName());
            // The top-level output parameter only names wsoutputparam; its children become the
            // first rows, with an empty prefix.
            this.innerSetOutput("", outputParam.getChildParams(), outputs);
            obj.set("outputs", outputs);
        }
    }

    /**
     * Adds rows depth-first, each parent before its children, joining names with dots. For
     * example, children "order" (with child "id") and "total" give rows "order", "order.id",
     * "total" in that order.
     */
    private void innerSetOutput(String prefix, List<WsdlParameter> outputParams, DynamicObjectCollection outputs) {
        if (outputParams != null) {
            for (WsdlParameter parameterInfo : outputParams) {
                DynamicObject item = outputs.addNew();
                String fieldName = prefix + parameterInfo.getName();
                item.set("output_field", fieldName);
                item.set("output_data_type", parameterInfo.getIscFieldType().getTypeName());
                item.set("output_is_array", parameterInfo.isArray());
                item.set("output_description", parameterInfo.getDesc());
                if (parameterInfo.getChildParams() != null) {
                    this.innerSetOutput(fieldName + ".", parameterInfo.getChildParams(), outputs);
                }
            }
        }
    }

    /**
     * Mirrors setOutputEntries for the input side: clears the entries, records the top-level name
     * in wsinputparam and adds its children as rows.
     */
    private void setInputEntries(WsdlOperation operationInfo, DynamicObject obj) {
        DynamicObjectCollection inputs = obj.getDynamicObjectCollection("inputs");
        inputs.clear();
        WsdlParameter inputParam = operationInfo.getInputParam();
        if (inputParam != null) {
            obj.set("wsinputparam", inputParam.getName());
            this.innerSetInput("", inputParam.getChildParams(), inputs);
            obj.set("inputs", inputs);
        }
    }

    private void innerSetInput(String prefix, List<WsdlParameter> inputParams, DynamicObjectCollection inputs) {
        if (inputParams != null) {
            for (WsdlParameter param : inputParams) {
                DynamicObject item = inputs.addNew();
                String fieldName = prefix + param.getName();
                item.set("input_field", fieldName);
                item.set("input_data_type", param.getIscFieldType().getTypeName());
                item.set("input_is_array", param.isArray());
                // A parameter is marked required exactly when the WSDL says it is not nullable.
                item.set("required", !param.isNullable());
                item.set("input_description", param.getDesc());
                if (param.getChildParams() != null) {
                    this.innerSetInput(fieldName + ".", param.getChildParams(), inputs);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Logging is switched only when the operation succeeded, but afterDoOperationExt runs in
        // every case.
        if (isSuccess(evt)) {
            String operationKey = evt.getOperateKey();
            if ("turn_on_logging".equals(operationKey)) {
                turnLoggingOnOrOff(ApiRecordLog.TURN_ON);
            } else if ("turn_off_logging".equals(operationKey)) {
                turnLoggingOnOrOff(ApiRecordLog.TURN_OFF);
            }
        }
        afterDoOperationExt(evt);
    }

    /**
     * 开启/关闭api调用日志
     *
     * @param record 目标日志开关状态
     */
    private void turnLoggingOnOrOff(ApiRecordLog record) {
        // Compares the target state's type flag with the current record_log value, so choosing the
        // state the record already has saves nothing and shows no message.
        if (record.getType() != D.x(getModel().getValue("record_log"))) {
            DynamicObject dataEntity = getModel().getDataEntity();
            dataEntity.set("record_log", record.getCode());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime", new Timestamp(System.currentTimeMillis()));
            // Writes the record straight through the save service rather than the form's save
            // operation, so the checks in beforeDoOperation do not run for this change. The
            // refresh that follows reloads the form from the stored data.
            SaveServiceHelper.update(dataEntity);
            getView().invokeOperation("refresh");
            getView().showSuccessNotification(String.format(ResManager.loadKDString("记录API调用日志开关：已%s",
                    "ScriptApiFormPlugin_10", "isc-iscb-platform-formplugin",
                    new Object[0]), record.getName()));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        confirmCallBackExt(evt);
    }

    /**
     * 依赖资源引用变化时校验服务流程类型并补全别名
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Reacts only when exactly one res_ref cell changed; changes that touch several rows at
        // once skip both the flow check and the alias fill.
        if (changeSet.length == 1 && "res_ref".equals(prop)) {
            int rowIndex = changeSet[0].getRowIndex();
            DynamicObject rowEntity = getModel().getEntryRowEntity("resources", rowIndex);
            String resCategory = D.s(rowEntity.get("res_category"));
            // 只允许“人工启动”的服务流程可以作为数据来源
            if ("isc_service_flow".equals(resCategory)) {
                long resId = D.l(rowEntity.get("res_ref_id"));
                if (resId != 0) {
                    // The referenced flow is loaded only for the isc_service_flow category and a
                    // non-zero id, to read its init_mode.
                    DynamicObject flow = BusinessDataServiceHelper.loadSingle(resId, "isc_service_flow");
                    String initMode = D.s(flow.get("init_mode"));
                    if (!"MANUAL".equals(initMode)) {
                        // A flow whose init_mode is anything other than "MANUAL" is removed from
                        // the row again, and the user is told to pick another.
                        rowEntity.set("res_ref", null);
                        getView().showTipNotification(ResManager.loadKDString(
                                "自定义API仅允许引入“人工启动”类型服务流程资源，请重新选择。",
                                "ScriptApiFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                    }
                }
            }
            // A random alias is given only when a reference is still set and the alias is empty,
            // so rejected rows get none and aliases the user typed are kept.
            if (rowEntity.get("res_ref") != null && StringUtil.isEmpty(D.s(rowEntity.get("res_alias")))) {
                rowEntity.set("res_alias", ServiceFlowFormPlugin.getRandVarName());
            }
            getView().updateView("resources");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // Checks run in order: resource aliases, then input entries, then output entries, and the
        // first failure cancels the save and returns.
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // 依赖资源别名校验，不允许使用特殊字符
        if ("save".equals(operateKey)) {
            DynamicObjectCollection resources = getModel().getEntryEntity("resources");
            // The loop stops at the first illegal alias; the message shows the row as i + 1, so
            // the third row is reported as row 3.
            for (int i = 0; i < resources.size(); i++) {
                DynamicObject resource = (DynamicObject) resources.get(i);
                String res_alias = resource.getString("res_alias");
                if (CommonUtil.isIllegalString(res_alias)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                            "依赖资源分录第 %1$s 行别名命名不规范，只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'%2$s'",
                            "ScriptApiFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]),
                            i + 1, res_alias));
                    e.setCancel(true);
                    return;
                }
            }

            // 校验输入分录
            try {
                // The built schema is discarded; the call serves only as validation, and any
                // exception becomes the error message shown to the user.
                IscApicUtil.getInputSchema(getModel().getDataEntity(true));
            } catch (Exception err) {
                getView().showMessage(String.format(ResManager.loadKDString(
                        "输入分录校验错误：%s", "ScriptApiFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]),
                        err.getMessage()));
                e.setCancel(true);
                return;
            }

            // 校验输出分录
            try {
                IscApicUtil.getOutputSchema(getModel().getDataEntity(true));
            } catch (Exception err) {
                getView().showMessage(String.format(ResManager.loadKDString(
                        "输出分录校验错误：%s", "ScriptApiFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]),
                        err.getMessage()));
                e.setCancel(true);
                return;
            }

        }
    }

    /**
     * api测试扩展点的实现：根据脚本API的输入参数生成测试参数
     */
    @Override
    protected Map<String, Object> getTestInputParams(DynamicObject api) {

        // Reads the stored API metadata by the record's primary key, so the generated test
        // parameters follow the saved inputs, not unsaved edits on the form.
        ScriptApiMeta meta = ScriptApiMeta.get(D.l(api.getPkValue()));
        return CommonApiDocBuilder.getInstance().parseParam(meta.getInputs());
    }

    /**
     * 生成xml扩展点的实现
     */
    @Override
    protected void generateXml(List<Object> successPkIds, IFormView view) {
        // 预加载
        DynamicObject[] scriptApis = BusinessDataServiceHelper.load(successPkIds.toArray(),
                EntityMetadataCache.getDataEntityType("isc_apic_script"));
        // Each API is exported on its own; an error on one is shown and the loop goes on with the
        // remaining APIs.
        for (DynamicObject api : scriptApis) {
            try {
                new ExportScriptApiToXml(api).export(view);
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }

    /**
     * 生成pdf的回调，不同的api有不同的实现
     */
    @Override
    protected void generatePdf(List<Object> successPkIds, IFormView view) {
        // For each id the PDF is built first, and the record is then loaded only to derive the
        // download file name, to which ".pdf" is added. A failure on one id is shown and the
        // others still run.
        for (Object id : successPkIds) {
            try {
                Pdf pdf = ExportExternalApiDocUtil.generateScriptApiDoc(D.l(id));
                DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "isc_apic_script");
                ExportAndImportFormUtil.download(view, pdf.getPath(), ExportAndImportFormUtil.getDownloadFileName(api) + ".pdf");
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on script_btn would not reach click.
        this.addClickListeners("script_btn");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        if ((src instanceof Button) && ("script_btn".equals(((Button) src).getKey()))) {
            // The editor's "remark" key carries the model's script field and its "script" key
            // carries script_tag; closedCallBack maps them back the same way, so both places must
            // change together.
            HashMap params = new HashMap();
            params.put("remark", this.getModel().getValue("script"));
            params.put("script", this.getModel().getValue("script_tag"));
            params.put("field", "api_script");
            params.put("plugin_name", getView().getEntityId());
            setBillStatus(params);
            params.put("env", "api_script");
            // The first list holds the variable names and the second the matching tip maps, in the
            // same order.
            Pair<List<String>, List<Map<String, Object>>> innervarPair = this.getInnerVars();
            params.put("context_variables", innervarPair.getA());
            params.put("dynamic_tips", innervarPair.getB());
            FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
                    ResManager.loadKDString("脚本编辑",
                            "ScriptApiFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), params, "get_script");
        }
    }

    /**
     * Collects variables from inputs, outputs and resources, in that order, then appends #params
     * and #request. Each row adds one name and one tip, so the two lists stay aligned by index.
     * The first pair's lists are copied into new ones before anything is appended.
     */
    private Pair<List<String>, List<Map<String, Object>>> getInnerVars() {
        // 输入参数
        Pair<List<String>, List<Map<String, Object>>> inputs = this.getEntryOfInnerVar("inputs", "input_field", "input_description");
        List<String> innerVars = new ArrayList(inputs.getA());
        List<Map<String, Object>> tips = new ArrayList(inputs.getB());
        // 输出参数
        Pair<List<String>, List<Map<String, Object>>> outputs = this.getEntryOfInnerVar("outputs", "output_field", "output_description");
        innerVars.addAll(outputs.getA());
        tips.addAll(outputs.getB());
        // 依赖资源
        Pair<List<String>, List<Map<String, Object>>> resources = this.getEntryOfInnerVar("resources", "res_alias", "res_ref");
        innerVars.addAll(resources.getA());
        tips.addAll(resources.getB());
        this.addParamsAndRequest(innerVars, tips);
        return new Pair(innerVars, tips);
    }

    /**
     * Adds the two built-in names after the entry variables. #request gets a group prefix and
     * child tips for its data and requestURL members.
     */
    private void addParamsAndRequest(List<String> innerVars, List<Map<String, Object>> tips) {
        /** 新增 #params 输入参数*/
        String innerVar = "#params";
        innerVars.add(innerVar);
        Map<String, Object> tip = new HashMap<>();
        tip.put("title", innerVar + "//输入参数组装的Map");
        tip.put("text", innerVar);
        tips.add(tip);
        // #request内置变量
        innerVar = "#request";
        innerVars.add(innerVar);
        tip = new HashMap<>();
        tip.put("title", innerVar + "//API上下文对象");
        tip.put("text", innerVar);
        tip.put("group", "#request.");
        List<Map<String, Object>> children = new ArrayList<>();
        Map<String, Object> data = new HashMap<>();
        data.put("title", "data//输入参数");
        data.put("text", "data");
        children.add(data);
        Map<String, Object> requestURL = new HashMap<>();
        requestURL.put("title", "requestURL//API请求地址");
        requestURL.put("text", "requestURL");
        children.add(requestURL);
        tip.put("children", children);
        tips.add(tip);
    }

    /**
     * Builds one variable name and one tip per row of the given entry, reading the row's name
     * field and its description field. When the description field is a base-data property, the tip
     * uses the referenced record's name and number instead. For example, alias "flow1" pointing to
     * a record named "Sync" with number "S01" gives the title "flow1 // " plus the resource label
     * plus "Sync（S01）".
     */
    private Pair<List<String>, List<Map<String, Object>>> getEntryOfInnerVar(String entryName, String fieldName,
                                                                             String fieldDescName) {
        int entrySize = this.getView().getModel().getEntryRowCount(entryName);
        List<String> innerVars = new ArrayList(entrySize);
        List<Map<String, Object>> tips = new ArrayList(entrySize);

        for (int i = 0; i < entrySize; ++i) {
            DynamicObject entry = this.getView().getModel().getEntryRowEntity(entryName, i);
            String field = entry.getString(fieldName);
            String fieldDesc = entry.getString(fieldDescName);
            innerVars.add(field);
            if (entry.getDataEntityType().getProperties().get(fieldDescName) instanceof BasedataProp) {
                DynamicObject basedata = entry.getDynamicObject(fieldDescName);
                if (basedata != null) {
                    fieldDesc = basedata.getString("name") + "（" + basedata.getString("number") + "）";
                }
            }
            Map<String, Object> tip = new HashMap();
            String descMark = "";
            // The label prefix is chosen from the entry name: inputs, outputs, and every other
            // entry name treated as resources.
            if ("inputs".equals(entryName)) {
                descMark = ResManager.loadKDString("输入参数 - ", "ScriptApiFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]);
            } else if ("outputs".equals(entryName)) {
                descMark = ResManager.loadKDString("输出参数 - ", "ScriptApiFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]);
            } else {
                descMark = ResManager.loadKDString("依赖资源 - ", "ScriptApiFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]);
            }

            tip.put("title", field + " // " + descMark + fieldDesc);
            tip.put("text", field);
            tips.add(tip);
        }

        return new Pair(innerVars, tips);
    }

    private void setBillStatus(HashMap<String, Object> params) {
        // Casts the show parameter to BillShowParameter, so this plugin expects to run on a form
        // opened as a bill.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        params.put("billStatus", billShowParameter.getBillStatus());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        // Only the "get_script" action is handled, which matches the id passed when the editor was
        // opened in click.
        if (action.equals("get_script")) {
            Map<String, Object> params = (Map) evt.getReturnData();
            // Null return data leaves the script fields untouched, for example when the editor is
            // closed without returning anything.
            if (params != null) {
                this.getModel().setValue("script", params.get("remark"));
                this.getModel().setValue("script_tag", params.get("script"));
                this.getView().updateView("script");
            }
        }
    }

}
