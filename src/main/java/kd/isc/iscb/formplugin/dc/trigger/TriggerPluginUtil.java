/*
 * Opens a filtered list of isc_data_copy_trigger records linked to a given trigger through
 * next_tasks entries, in either direction. Both methods follow one path: query the link, collect
 * the related trigger ids as Longs, then open the bill list limited to those ids through
 * FormOpener, or show a short tip notification when none are found.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class TriggerPluginUtil {

    /**
     * Upstream triggers are those whose next_tasks rows point at the given id; a null id does
     * nothing.
     */
    public static void showUpstreamTrigger(AbstractFormPlugin form, Object id) {
        if (id!=null){
            QFilter qFilter = new QFilter("next_tasks.next_task","=", id);
            // Only the id field is loaded because only the keys are needed for the list filter.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("isc_data_copy_trigger", "id", qFilter.toArray());
            List<Long> triggerIdList = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                triggerIdList.add(D.l(dynamicObject.get("id")));
            }
            // An empty result shows a 1500 ms tip instead of opening an empty list.
            if (triggerIdList.size()>0){
                QFilter filter = new QFilter("id", "in", triggerIdList);
                FormOpener.openBillList(form,  "isc_data_copy_trigger",Collections.singletonList(filter));
            } else {
                form.getView().showTipNotification(ResManager.loadKDString("该启动方案无上游启动方案。",
                        "TriggerPluginUtil_0",
                        "isc-iscb-platform-formplugin"),1500);
            }
        }
    }

    /**
     * Works in the reverse direction: reads the given trigger's own next_tasks rows and lists the
     * triggers they name.
     */
    public static void showDownstreamTrigger(AbstractFormPlugin form, Object id) {
        if (id!=null){
            QFilter qFilter = new QFilter("id","=", id);
            // Loads just the next_task_id column of the entry rows for this one trigger.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger",
                    "next_tasks.next_task_id", qFilter.toArray());
            DynamicObjectCollection nextTasks = dynamicObject.getDynamicObjectCollection("next_tasks");
            List<Long> triggerIdList = new ArrayList<>(nextTasks.size());
            for (DynamicObject nextTask :nextTasks) {
                triggerIdList.add(D.l(nextTask.get("next_task_id")));
            }

            if (triggerIdList!=null && triggerIdList.size()>0){
                // The in-filter limits the opened list to exactly the collected ids.
                QFilter filter = new QFilter("id", "in", triggerIdList);
                FormOpener.openBillList(form,  "isc_data_copy_trigger",Collections.singletonList(filter));
            }else {
                form.getView().showTipNotification(ResManager.loadKDString("该启动方案无下游启动方案。",
                        "TriggerPluginUtil_1",
                        "isc-iscb-platform-formplugin"),1500);

            }
        }

    }
}
