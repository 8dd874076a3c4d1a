/*
 * Shows the selected service flow's JSON sample in the json_expr Markdown control, refreshing it
 * after data binding and whenever flow or asyn changes. Test inputs are built from the flow's
 * variables flagged as input parameters. When the flow cannot be loaded, the test inputs fall back
 * to the inputs entry.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 服务流程转API（isc_apic_by_sf）表单插件：显示流程的输入、输出样例，测试的输入参数取流程的输入变量；
 * 启用、保存校验、授权、测试、日志等由基类处理
 */
public class ServiceFlowApiFormPlugin extends InputsApiFormPlugin {
    private static final String FLOW = "flow";
    private static final String ASYN = "asyn";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        if (FLOW.equals(prop) || ASYN.equals(prop)) {
            viewParamAndResult();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        viewParamAndResult();
    }

    private void viewParamAndResult() {
        long flowId = D.l(this.getModel().getValue(FLOW + "_id"));
        // With no flow selected, the Markdown text is left as it was.
        if (flowId > 0) {
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
            DynamicObject api = this.getModel().getDataEntity();
            String res = Util.getFlowJson(api, flow.getDynamicObjectCollection("variables"), D.x(api.get(ASYN)));
            Markdown mk = (Markdown) this.getView().getControl("json_expr");
            // The text starts with a json code fence, so the control shows the sample as code.
            mk.setText("```json \n" + res + " \n");
        }
    }

    /**
     * 测试的输入参数：流程的输入变量取其默认值；未选流程时取输入参数分录
     */
    @Override
    protected Map<String, Object> getTestInputParams(DynamicObject api) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(api.get(FLOW + "_id"), "isc_service_flow");
        // When the load returns null, the test inputs come from the inputs entry through the base
        // class.
        if (flow == null) {
            return super.getTestInputParams(api);
        }
        Map<String, Object> params = new HashMap<>();
        for (DynamicObject var : flow.getDynamicObjectCollection("variables")) {
            // Variables not flagged as input parameters are left out. Each input's default_value
            // is passed as stored, which may be null.
            if (var.getBoolean("is_input_param")) {
                params.put(var.getString("var_name"), var.get("default_value"));
            }
        }
        return params;
    }
}
