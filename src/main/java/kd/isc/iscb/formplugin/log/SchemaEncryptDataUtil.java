package kd.isc.iscb.formplugin.log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 集成对象的数据脱敏：集成对象（isc_metadata_schema）属性分录 prop_entryentity 中勾选了“脱敏”（is_encrypt）的属性，
 * 在日志和流程变量中显示时以掩码代替其值。
 */
public class SchemaEncryptDataUtil {
	/** 脱敏属性显示的掩码 */
	public static final String MASK = "******";

	private SchemaEncryptDataUtil() {
	}

	/** 脱敏后数据的JSON文本（格式化）；集成对象没有脱敏属性时为null */
	public static Object getEncryptData(long metaSchemaId, Object value) {
		Set<String> fields = getEncryptFields(metaSchemaId);
		if (fields.isEmpty()) {
			return null;
		}
		return Json.toString(mask(value, fields), true);
	}

	/** 脱敏后的数据：JSON文本给出脱敏后的JSON文本，其他数据给出脱敏后的数据 */
	public static Object getData(long metaSchemaId, Object data) {
		Set<String> fields = getEncryptFields(metaSchemaId);
		if (fields.isEmpty() || data == null) {
			return data;
		}
		if (data instanceof String) {
			return Json.toString(mask(Json.toObject((String) data), fields), true);
		}
		return mask(data, fields);
	}

	/** 变量值的显示文本：JSON文本格式化显示，其他文本原样显示 */
	public static Object getVarTag(String value) {
		if (value == null) {
			return null;
		}
		try {
			Object data = Json.toObject(value);
			return data instanceof Map || data instanceof List ? Json.toString(data, true) : value;
		} catch (RuntimeException e) {
			return value;
		}
	}

	private static Set<String> getEncryptFields(long metaSchemaId) {
		Set<String> fields = new HashSet<>();
		DynamicObject meta = MetaDataSchema.get(metaSchemaId);
		for (DynamicObject prop : meta.getDynamicObjectCollection("prop_entryentity")) {
			if (D.x(prop.get("is_encrypt"))) {
				fields.add(prop.getString("prop_name"));
			}
		}
		return fields;
	}

	@SuppressWarnings("unchecked")
	private static Object mask(Object value, Set<String> fields) {
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object o : (List<Object>) value) {
				list.add(mask(o, fields));
			}
			return list;
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				map.put(e.getKey(), fields.contains(e.getKey()) && e.getValue() != null ? MASK : e.getValue());
			}
			return map;
		}
		return value;
	}
}
