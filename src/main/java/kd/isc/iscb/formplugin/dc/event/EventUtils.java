/*
 * Turns an event trigger id and a type string into a display name by loading the name of the
 * record for that trigger type. Results are kept in a static map keyed by the id's string form, so
 * later lookups skip the load. If the lookup fails, a localized text that embeds the id is
 * returned instead, and that text is not cached.
 */
package kd.isc.iscb.formplugin.dc.event;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class EventUtils {


    /**
     * Keyed by trigger id alone, not by type, so the first name stored for an id is returned for
     * it under any type.
     */
    private static final Map<String, String> cacheTrigger = new ReadLockFreeMap();

    public static String getTriggerName(Object triggerId, String type) {
        // A null id, or one whose string is empty, yields null without touching the cache.
        if (triggerId == null || StringUtil.isEmpty(triggerId.toString())) {
            return null;
        }
        if (cacheTrigger.containsKey(D.s(triggerId))) {
            return cacheTrigger.get(D.s(triggerId));
        }
        try {
            // An unknown type, a failed load or a missing record all throw here and end in the
            // catch below, so the next call tries the load again.
            EventBindingUtil.TriggerType triggerType = EventBindingUtil.TriggerType.get(type);
            String name = getName(triggerId, triggerType);
            cacheTrigger.put(triggerId.toString(), name);
            return name;
        } catch (Exception e) {
            return String.format(ResManager.loadKDString("%s（方案名称不存在）", "EventUtils_2", "isc-iscb-platform-formplugin"), triggerId.toString());
        }
    }

    private static String getName(Object triggerId, EventBindingUtil.TriggerType triggerType) {

        if (EventBindingUtil.TriggerType.DataCopyTrigger == triggerType) {
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger", "name");
            return trigger.getString("name");
        } else if (EventBindingUtil.TriggerType.EntityEventTrigger == triggerType) {
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_mq_bill_data_pub", "name");
            return pub.getString("name");
        } else if (EventBindingUtil.TriggerType.ServiceFlowTrigger == triggerType) {
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_service_flow", "name");
            return pub.getString("name");
        } else if (EventBindingUtil.TriggerType.APITrigger == triggerType) {
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_call_api_by_evt", "name");
            return pub.getString("name");
        } else if (EventBindingUtil.TriggerType.ServiceFlowEventWaiting == triggerType) {
            // A waiting event has no name of its own; its service flow is loaded through
            // service_flow_id and joined with the node title, for example "Sync:Approve".
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_sf_waiting_event", "service_flow,node_title");
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(Long.valueOf(pub.getLong("service_flow_id")), "isc_service_flow", "name");
            return flow.getString("name") + ":" + pub.get("node_title");
        } else if (EventBindingUtil.TriggerType.DataFlowTrigger == triggerType) {
            DynamicObject dataFlowTrigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger", "name");
            return dataFlowTrigger.getString("name");
        } else {
            // Thrown for types not handled above and turned into the fallback text by
            // getTriggerName.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("不识别的类型：%s", "EventUtils_3", "isc-iscb-platform-formplugin"), triggerType.name()));
        }
    }

    /**
     * Returns the evicted name, or null if the id was not cached, so the next lookup reloads it.
     */
    private static String removeCache(String triggerId) {
        return cacheTrigger.remove(triggerId);
    }
}
