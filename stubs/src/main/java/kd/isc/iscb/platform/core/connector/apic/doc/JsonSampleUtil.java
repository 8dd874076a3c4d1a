// Stand-in for the product core's JsonSampleUtil: JSON samples of integration objects (isc_metadata_schema, its
// properties in prop_entryentity) and the object an entry or reference property names (data_schema).
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.ApiFields;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class JsonSampleUtil {
	/** A sample of the required properties (a name, "a.b" path, or name -> map of its own required properties). */
	public static JSONObject parseRequires(long metaId, Map<String, Object> requires) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		if (meta == null) {
			throw new IscBizException("集成对象（" + metaId + "）不存在。");
		}
		return sample(meta, requires, 0);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject sample(DynamicObject meta, Map<String, Object> requires, int depth) {
		JSONObject json = new JSONObject(true);
		if (requires == null) {
			for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
				String type = p.getString("data_type");
				if (!"ENTRIES".equals(type) && !"STRUCT".equals(type)) {
					json.put(p.getString("prop_name"), ApiFields.sample(type));
				}
			}
			return json;
		}
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			String name = e.getKey();
			Object sub = e.getValue();
			int dot = name.indexOf('.');
			if (dot > 0) {
				sub = Collections.singletonMap(name.substring(dot + 1), sub);
				name = name.substring(0, dot);
			}
			DynamicObject prop = null;
			for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
				prop = name.equals(p.getString("prop_name")) ? p : prop;
			}
			String type = prop == null ? null : prop.getString("data_type");
			boolean nested = "ENTRIES".equals(type) || "STRUCT".equals(type) || "REF".equals(type) && sub instanceof Map;
			if (!nested || depth > 10) {
				json.put(name, ApiFields.sample(type));
				continue;
			}
			DynamicObject child = findMetaByDataSchema(meta, prop.getString("data_schema"));
			Object v = D.l(child.getPkValue()) == 0 ? new JSONObject()
					: sample(child, sub instanceof Map ? (Map<String, Object>) sub : null, depth + 1);
			Object old = json.get(name);
			if (old instanceof JSONObject || old instanceof java.util.List) {
				JSONObject merged = (JSONObject) (old instanceof java.util.List ? ((java.util.List<?>) old).get(0) : old);
				merged.putAll((JSONObject) v);
				continue;
			}
			json.put(name, "ENTRIES".equals(type) ? new ArrayList<>(Collections.singletonList(v)) : v);
		}
		return json;
	}

	/** The integration object of the same data source with the number; an empty one (id 0) where there is none. */
	public static DynamicObject findMetaByDataSchema(DynamicObject meta, String dataSchema) {
		long group = ApiFields.refId(meta, "group");
		QFilter filter = new QFilter("number", "=", dataSchema);
		if (group != 0) {
			filter = filter.and(new QFilter("group", "=", group));
		}
		DynamicObject found = dataSchema == null ? null : BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id", new QFilter[] { filter });
		if (found != null) {
			return BusinessDataServiceHelper.loadSingle(found.getPkValue(), "isc_metadata_schema");
		}
		DynamicObject none = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		none.set("id", 0L);
		none.set("number", dataSchema);
		return none;
	}
}
