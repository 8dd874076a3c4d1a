/*
 * Carries a resource's number, name, primary key and solution name through this form. When new
 * data is created, the custom parameters passed by the opening view fill four fields. The
 * return_data operation reads the same fields back and hands them to the parent view under the
 * same keys.
 */
package kd.isc.iscb.formplugin.resource;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

/**
 * 资源搜索框表单插件
 */
public class ResourceCenterFieldSearchFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A key missing from the custom parameters gives null from the map, and that null is what
        // the matching field receives.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        getModel().setValue("res_number", params.get("resNumber"));
        getModel().setValue("res_name", params.get("resName"));
        getModel().setValue("res_pk", params.get("resPk"));
        getModel().setValue("solution_name", params.get("solutionName"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs a) {
        super.afterDoOperation(a);
        String key = a.getOperateKey();
        if ("return_data".equals(key)) {
            String resNumber = D.s(getModel().getValue("res_number"));
            String resName = D.s(getModel().getValue("res_name"));
            String resPk = D.s(getModel().getValue("res_pk"));
            String solutionName = D.s(getModel().getValue("solution_name"));
            // The keys here must match those read in afterCreateNewData so the parent gets back
            // the keys it sent.
            Map<String, Object> params = new HashMap<>(3);
            params.put("resNumber", resNumber);
            params.put("resName", resName);
            params.put("resPk", resPk);
            params.put("solutionName", solutionName);
            // Data is returned before the view closes; any operation other than return_data leaves
            // the form open and returns nothing.
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

}
