/*
 * Static helpers for the business-trace feature: one shows or hides a form's trace button, the
 * other opens the trace tree as a modal dialog.
 */
package kd.isc.iscb.formplugin.trace;

import java.util.HashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;

public class TraceUtil {

    public static void setViewTraceState(IFormView view) {
        FormShowParameter showParam = view.getFormShowParameter();
        boolean disable_view_trace = D.x(showParam.getCustomParam("disable_view_trace"));
        //新增，不支持追溯
        boolean isNew = showParam.getStatus() == OperationStatus.ADDNEW;

        // The button stays hidden for a record being added, when the disable_view_trace custom
        // parameter rules it out, or when TraceStack reports tracing disabled.
        boolean isVisible = !isNew && !disable_view_trace && TraceStack.isTraceEnabled();

        view.setVisible(isVisible, new String[]{"btn_view_trace"});
    }

    public static void showTrace(AbstractFormPlugin form, long id) {

        HashMap<String, Object> params = new HashMap<>(1);

        // The trace tree form reads the id under the key ftask_def_id.
        params.put("ftask_def_id", id);

        // The dialog title is a localized resource string.
        FormOpener.showModalForm(form, "isc_biz_trace_tree", ResManager.loadKDString("业务调用关系树状图", "TraceUtil_0", "isc-iscb-platform-formplugin", new Object[0]), params, "OK");
    }
}
