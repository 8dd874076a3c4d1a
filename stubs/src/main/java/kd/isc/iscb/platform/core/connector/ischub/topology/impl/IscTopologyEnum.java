// Stand-in for the product core's IscTopologyEnum: the kinds of resources in a topology, each with the resources it
// uses ("field:entity" references, "api" for api_type/api_id, "resources" for its resources entry). A resource's
// downstream is what it uses; its upstream what uses it, and the event source whose events start it (an event
// trigger's source object, an API called by event's metaschema). Read from the store.
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.ISCEventTopology;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public enum IscTopologyEnum {
	isc_data_copy_trigger("data_copy:isc_data_copy"),
	isc_data_copy("source_schema:isc_metadata_schema", "target_schema:isc_metadata_schema"),
	isc_data_comp("data_copy:isc_data_copy"),
	isc_metadata_schema,
	isc_service_flow("resources"),
	isc_apic_by_dc_schema("schema:isc_data_copy"),
	isc_apic_by_dc_trigger("trigger:isc_data_copy_trigger"),
	isc_apic_by_meta_schema, isc_apic_by_vc, isc_apic_for_external_api, isc_apic_mservice, isc_apic_by_sf, isc_apic_webapi,
	isc_apic_script("resources"),
	isc_apic_script_x("resources"),
	isc_call_api_by_evt("api"), isc_call_api_by_mq("api"), isc_call_api_by_timer("api"),
	isc_mq_publisher, isc_mq_subscriber, isc_job_mutex;

	private final String[] uses;

	IscTopologyEnum(String... uses) {
		this.uses = uses;
	}

	public ISCEventTopology getTopology(long id) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle(id, name());
		if (row == null) {
			throw new IscBizException(String.format("资源（%1$s：%2$s）不存在。", name(), id));
		}
		Set<String> up = new LinkedHashSet<>();
		String source = eventSource(row);
		if (source != null) {
			up.add(source);
		}
		String self = name() + Const.KEY_SEPARATOR + id;
		for (IscTopologyEnum kind : values()) {
			for (DynamicObject other : BusinessDataServiceHelper.load(kind.name(), null, null)) {
				for (String used : kind.uses(other)) {
					if (used.startsWith(self + Const.KEY_SEPARATOR)) {
						up.add(key(kind.name(), other.getPkValue()));
					}
				}
			}
		}
		List<String> down = new ArrayList<>(uses(row));
		down.removeAll(up);
		return new ISCEventTopology(new ArrayList<>(up), down);
	}

	/** The keys of the resources the row uses. */
	private List<String> uses(DynamicObject row) {
		Set<String> keys = new LinkedHashSet<>();
		for (String use : uses) {
			if ("api".equals(use)) {
				add(keys, D.s(row.get("api_type")), row.get("api_id") != null ? row.get("api_id") : row.get("api"));
			} else if ("resources".equals(use)) {
				for (DynamicObject res : row.getDynamicObjectCollection("resources")) {
					add(keys, D.s(res.get("res_category")), res.get("res_ref_id") != null ? res.get("res_ref_id") : res.get("res_ref"));
				}
			} else {
				String[] fieldEntity = use.split(":");
				add(keys, fieldEntity[1], row.get(fieldEntity[0]));
			}
		}
		return new ArrayList<>(keys);
	}

	private String eventSource(DynamicObject row) {
		if (this == isc_data_copy_trigger && "event".equals(D.s(row.get("trigger_type")))) {
			DynamicObject copy = BusinessDataServiceHelper.loadSingle(id(row.get("data_copy")), "isc_data_copy");
			return copy == null ? null : key("isc_metadata_schema", id(copy.get("source_schema")));
		}
		if (this == isc_call_api_by_evt) {
			return key("isc_metadata_schema", id(row.get("metaschema")));
		}
		return null;
	}

	private static void add(Set<String> keys, String entity, Object ref) {
		String key = entity == null ? null : key(entity, id(ref));
		if (key != null) {
			keys.add(key);
		}
	}

	/** "type,id,state" of an existing resource, its state its "enable" ("1" for a job mutex); null if it does not exist. */
	private static String key(String entity, Object id) {
		if (id == null || D.l(id) == 0) {
			return null;
		}
		String state;
		if ("isc_job_mutex".equals(entity)) {
			state = Const.ENABLED;
		} else {
			DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
			if (row == null) {
				return null;
			}
			state = D.s(row.get("enable"));
		}
		return entity + Const.KEY_SEPARATOR + D.l(id) + Const.KEY_SEPARATOR + (state == null ? "0" : state);
	}

	private static Object id(Object ref) {
		if (ref instanceof DynamicObject) {
			return ((DynamicObject) ref).getPkValue();
		}
		return ref instanceof Map ? ((Map<?, ?>) ref).get("id") : ref;
	}
}
