// Stand-in for the product core's ApiEventTriggerUtil: attaches an event trigger (isc_call_api_by_evt) to the
// events of its integration object, i.e. records its listeners in the table t_iscb_api_trigger, or detaches it.
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.ApiFields;
import kd.isc.iscb.util.except.IscBizException;

public class ApiEventTriggerUtil {
	public static void attachEvents(DynamicObject trigger) {
		if (trigger == null) {
			throw new IscBizException("事件触发配置不存在。");
		}
		long metaId = ApiFields.refId(trigger, "metaschema");
		DynamicObject meta = metaId == 0 ? null : BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		if (meta == null) {
			throw new IscBizException("事件触发（" + trigger.getString("number") + "）未指定集成对象或集成对象不存在。");
		}
		List<String> known = new ArrayList<>();
		for (DynamicObject e : meta.getDynamicObjectCollection("event_entryentity")) {
			known.add(e.getString("event_number"));
		}
		List<String> events = new ArrayList<>();
		for (String e : String.valueOf(trigger.get("events")).split(",")) {
			if (!e.trim().isEmpty() && !"null".equals(e.trim())) {
				if (!known.contains(e.trim())) {
					throw new IscBizException("集成对象（" + meta.getString("number") + "）没有事件：" + e.trim());
				}
				events.add(e.trim());
			}
		}
		if (events.isEmpty()) {
			throw new IscBizException("事件触发（" + trigger.getString("number") + "）未选择事件。");
		}
		detachEvents(trigger);
		DB.update(DBRoute.of("ISCB"), "INSERT INTO t_iscb_api_trigger (fid, fkind, fname, fmeta_id, fevents, fcreate_time) VALUES (?, 'EVT', ?, ?, ?, ?)",
				new Object[] { String.valueOf(trigger.getPkValue()), trigger.getString("name"), metaId, String.join(",", events),
						new Timestamp(System.currentTimeMillis()) });
	}

	public static void detachEvents(DynamicObject trigger) {
		DB.update(DBRoute.of("ISCB"), "DELETE FROM t_iscb_api_trigger WHERE fid = ? AND fkind = 'EVT'", new Object[] { String.valueOf(trigger.getPkValue()) });
	}
}
