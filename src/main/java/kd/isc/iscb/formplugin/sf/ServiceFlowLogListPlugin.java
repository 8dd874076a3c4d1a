/*
 * Lists service-flow process log rows and lets the user jump from a selected log to its process
 * instance. Both custom operations look up the selected log's `proc_inst` value in
 * `isc_sf_proc_log`. One passes that value to `Util.openProcessDiagram`, and the other opens the
 * `isc_sf_proc_inst` list narrowed to that instance. While the filter panel is being built, a
 * `created_time` default supplied by the opening form through the `sf_proc_inst_time_filter`
 * custom parameter is applied.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;

public class ServiceFlowLogListPlugin extends AbstractListPlugin implements FilterContainerInitListener {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("view_diagram".equals(operateKey)) {
            Object id = FormOpener.getSelectedId(this, args);
            if(id != null) {
                QFilter qFilter = new QFilter("id", "=", id);
                // Only the `proc_inst` field of the log row whose id matches the selection is
                // fetched.
                DynamicObject log = QueryServiceHelper.queryOne("isc_sf_proc_log", "proc_inst", new QFilter[]{qFilter});
                Util.openProcessDiagram(this, log.getLong("proc_inst"), null);
            }
        } else if("view_flow_inst".equals(operateKey)) {
            Object id = FormOpener.getSelectedId(this, args);
            if(id != null) {
                QFilter qFilter = new QFilter("id", "=", id);
                DynamicObject log = QueryServiceHelper.queryOne("isc_sf_proc_log", "proc_inst", new QFilter[]{qFilter});
                long proc_inst_id = log.getLong("proc_inst");

                // Filtering the instance list on its own id leaves just the one instance the
                // selected log belongs to.
                QFilter filter = new QFilter("id", "=", proc_inst_id);
                List<QFilter> list = Collections.singletonList(filter);
                FormOpener.openBillList(this, "isc_sf_proc_inst", list);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The args-based callback delegates to the event overload, so the default-value logic is
        // kept in one method.
        filterContainerInit(args.getFilterContainerInitEvent());
    }

    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object timeValue = params.get("sf_proc_inst_time_filter");
        // Defaults are applied only when the opener passed a `List`; if the parameter is absent or
        // of another type, the filter columns are left untouched.
        if(timeValue instanceof List) {
            List<Object> defaultValues = (List) timeValue;
            List<FilterColumn> columnList = filterContainerInitEvent.getCommonFilterColumns();
            for(FilterColumn filterColumn : columnList) {
                String fieldName = filterColumn.getFieldName();
                // Only the `created_time` common filter column receives the defaults; every other
                // column keeps its own.
                if("created_time".equals(fieldName)) {
                    filterColumn.setDefaultValues(defaultValues);
                }
            }
        }
    }
}
