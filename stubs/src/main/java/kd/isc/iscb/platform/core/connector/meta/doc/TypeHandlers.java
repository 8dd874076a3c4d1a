// Stand-in for the product core's TypeHandlers: the documentation of an integration object's properties: name, label,
// type (as APIs name it), primary key, referenced object; an entry's properties are given with their entry.
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;

public class TypeHandlers {
	private TypeHandlers() {
	}

	/** One map per property (prop_name, prop_label, data_type, is_primary_key, data_schema, and an entry's "children"). */
	public static List<Map<String, Object>> buildInfo(DynamicObject meta) {
		return build(meta, new HashSet<>());
	}

	private static List<Map<String, Object>> build(DynamicObject meta, Set<Object> seen) {
		List<Map<String, Object>> list = new ArrayList<>();
		if (meta == null || !seen.add(meta.getPkValue())) {
			return list;
		}
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			Map<String, Object> info = new LinkedHashMap<>();
			String type = D.s(p.get("data_type"));
			info.put("prop_name", D.s(p.get("prop_name")));
			info.put("prop_label", D.s(p.get("prop_label")));
			info.put("data_type", ApiToXmlUtil.translateType(type));
			info.put("is_primary_key", D.x(p.get("is_primary_key")));
			info.put("data_schema", D.s(p.get("data_schema")));
			if (ApiToXmlUtil.isEntries(type)) {
				QFilter filter = new QFilter("number", "=", D.s(p.get("data_schema"))).and(new QFilter("group", "=", meta.getLong("group_id")));
				DynamicObject entry = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id", new QFilter[] { filter });
				info.put("children", entry == null ? new ArrayList<>()
						: build(BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "isc_metadata_schema"), seen));
			}
			list.add(info);
		}
		return list;
	}
}
