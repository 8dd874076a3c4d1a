// Stand-in for the product core's DynamicObjectUtil: rows as plain maps and back (entries as lists of maps,
// references as maps of their id, number and name).
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtil {
	private DynamicObjectUtil() {
	}

	public static Map<String, Object> object2Map(DynamicObject row) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (row == null) {
			return map;
		}
		for (String key : new ArrayList<>(row.values().keySet())) {
			Object v = row.get(key);
			if (v instanceof DynamicObjectCollection) {
				v = objectCollection2List((DynamicObjectCollection) v);
			} else if (v instanceof DynamicObject) {
				v = row.getDynamicObjectType().getRefEntity(key) != null ? ref((DynamicObject) v) : object2Map((DynamicObject) v);
			} else if (v instanceof LocaleString) {
				v = v.toString();
			}
			map.put(key, v);
		}
		return map;
	}

	public static List<Map<String, Object>> objectCollection2List(DynamicObjectCollection rows) {
		List<Map<String, Object>> list = new ArrayList<>();
		if (rows != null) {
			for (DynamicObject row : rows) {
				list.add(object2Map(row));
			}
		}
		return list;
	}

	/** A new row of the entity from a map; keys starting with '$' are markers and left out. */
	public static DynamicObject map2Object(String entity, Map<String, Object> map) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
		fill(row, map);
		return row;
	}

	/**
	 * Sets a row's fields from a map: a list of maps (or an entry's list) replaces the entry's rows, a map with an id
	 * is a reference (its id); keys starting with '$' are markers and left out, and so is an empty id.
	 */
	@SuppressWarnings("unchecked")
	public static void fill(DynamicObject row, Map<String, Object> map) {
		for (Map.Entry<String, Object> e : map.entrySet()) {
			String key = e.getKey();
			Object v = e.getValue();
			if (key.startsWith("$") || "id".equals(key) && v == null) {
				continue;
			}
			if (v instanceof List && (row.getDynamicObjectType().isEntry(key) || ((List<?>) v).isEmpty() || isListOfMaps((List<?>) v))) {
				DynamicObjectCollection entry = row.getDynamicObjectCollection(key);
				entry.clear();
				for (Object o : (List<?>) v) {
					fill(entry.addNew(), (Map<String, Object>) o);
				}
			} else if (v instanceof Map && (row.getDynamicObjectType().getRefEntity(key) != null || ((Map<?, ?>) v).containsKey("id"))) {
				Map<String, Object> ref = (Map<String, Object>) v;
				row.set(key, ref.containsKey("id") ? ref.get("id") : ref.get("$id"));
			} else {
				row.set(key, v instanceof Integer ? Long.valueOf((Integer) v) : v);
			}
		}
	}

	private static boolean isListOfMaps(List<?> list) {
		return !list.isEmpty() && list.get(0) instanceof Map;
	}

	private static Map<String, Object> ref(DynamicObject row) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", row.getPkValue());
		for (String key : new String[] { "number", "name" }) {
			if (row.values().containsKey(key)) {
				Object v = row.get(key);
				map.put(key, v instanceof LocaleString ? v.toString() : v);
			}
		}
		return map;
	}
}
