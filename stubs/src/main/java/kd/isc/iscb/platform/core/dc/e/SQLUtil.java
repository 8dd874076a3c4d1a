// Stand-in for the product core's SQLUtil: the "requires" of a data copy: the fields it reads or writes as a tree of maps (a field gives 1, an entry or reference its own map of fields).
package kd.isc.iscb.platform.core.dc.e;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

public class SQLUtil {
	/** The source fields of the schema's field mappings. */
	public static Map<String, Object> prepareRequires(DynamicObject dataCopy) {
		return fields(dataCopy, "mapping_src_column");
	}

	/** The target fields of the schema's field mappings. */
	public static Map<String, Object> prepareTargetFields(DynamicObject dataCopy) {
		return fields(dataCopy, "mapping_tar_column");
	}

	/** Adds a field path (entry, field of the entry ...) to the requires. */
	@SuppressWarnings("unchecked")
	public static void addEntryProperty(Map<String, Object> requires, String[] path) {
		Map<String, Object> node = requires;
		for (int i = 0; i < path.length - 1; i++) {
			Object child = node.get(path[i]);
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				node.put(path[i], child);
			}
			node = (Map<String, Object>) child;
		}
		node.putIfAbsent(path[path.length - 1], 1);
	}

	private static Map<String, Object> fields(DynamicObject dataCopy, String column) {
		Map<String, Object> requires = new LinkedHashMap<>();
		for (DynamicObject row : dataCopy.getDynamicObjectCollection("mapping_entries")) {
			String field = D.s(row.get(column));
			if (field != null) {
				addEntryProperty(requires, field.split("\\."));
			}
		}
		return requires;
	}
}
