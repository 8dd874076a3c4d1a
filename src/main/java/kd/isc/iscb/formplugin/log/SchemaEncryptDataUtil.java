/*
 * Masks the values of properties flagged is_encrypt in an integration object's property entries
 * when JSON data is displayed or downloaded. getData and getEncryptData both get the flagged
 * property names from getEncryptedFields. They pass the parsed JSON to mask, which rebuilds maps
 * and lists recursively and replaces matching scalar values with MASK. getVarTag only
 * pretty-prints.
 */
package kd.isc.iscb.formplugin.log;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 集成对象数据脱敏工具：集成对象（isc_metadata_schema）属性分录中勾选了“脱敏”（is_encrypt）的属性，其值在日志、
 * 流程变量中展示或下载时以掩码代替
 */
public class SchemaEncryptDataUtil {
	/** 脱敏后的值 */
	public static final String MASK = "******";

	private SchemaEncryptDataUtil() {
	}

	/**
	 * 数据（JSON文本）在大文本字段中展示的内容：JSON 格式化后的文本，不是 JSON 时原样
	 */
	public static Object getVarTag(String tag) {
		if (tag == null) {
			return null;
		}
		Object data;
		try {
			data = Json.toObject(tag);
		} catch (RuntimeException e) {
			return tag;
		}
		// Scalar JSON, such as a number or a quoted string, is also returned as the original text.
		return data instanceof Map || data instanceof List ? Json.toString(data, true) : tag;
	}

	/**
	 * 按集成对象脱敏后的数据：数据（JSON文本）解析后，脱敏属性的值换成掩码
	 *
	 * @param metaSchemaId 集成对象id
	 * @param tag 数据的JSON文本
	 * @return 脱敏后的数据（Map 或 List），文本为空时为 null
	 */
	public static Object getData(long metaSchemaId, String tag) {
		if (tag == null) {
			return null;
		}
		// Unlike getEncryptData, this parses and rebuilds the data even when no field is flagged,
		// and parse errors are not caught here.
		return mask(Json.toObject(tag), getEncryptedFields(metaSchemaId));
	}

	/**
	 * 按集成对象脱敏后的数据（格式化的JSON文本）；集成对象没有脱敏属性时为 null，由调用者按原数据展示
	 *
	 * @param metaSchemaId 集成对象id
	 * @param value 数据（Map、List 或 JSON 文本）
	 */
	public static Object getEncryptData(long metaSchemaId, Object value) {
		Set<String> fields = getEncryptedFields(metaSchemaId);
		if (fields.isEmpty() || value == null) {
			return null;
		}
		// Values that are not text are serialised and parsed again, so mask works on fresh maps
		// and lists built from the caller's value.
		Object data = value instanceof String ? Json.toObject((String) value) : Json.toObject(Json.toString(value));
		return Json.toString(mask(data, fields), true);
	}

	private static Set<String> getEncryptedFields(long metaSchemaId) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaSchemaId, "isc_metadata_schema");
		// A missing integration object raises an error instead of yielding an empty field set.
		if (meta == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%s）不存在。", "SchemaEncryptDataUtil_0",
					"isc-iscb-platform-formplugin"), metaSchemaId));
		}
		Set<String> fields = new HashSet<>();
		for (DynamicObject prop : meta.getDynamicObjectCollection("prop_entryentity")) {
			if (prop.getBoolean("is_encrypt")) {
				fields.add(prop.getString("prop_name"));
			}
		}
		return fields;
	}

	@SuppressWarnings("unchecked")
	private static Object mask(Object data, Set<String> fields) {
		if (data instanceof Map) {
			Map<String, Object> masked = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
				Object v = e.getValue();
				// Keys match by property name at any depth. With phone flagged,
				// {"phone":"1","list":[{"phone":"2"}]} becomes
				// {"phone":"******","list":[{"phone":"******"}]}. A flagged key that holds a map
				// or list is descended into rather than masked, and null stays null.
				masked.put(e.getKey(), fields.contains(e.getKey()) && v != null && !(v instanceof Map) && !(v instanceof List)
						? MASK : mask(v, fields));
			}
			return masked;
		}
		if (data instanceof List) {
			List<Object> masked = new ArrayList<>();
			for (Object v : (List<Object>) data) {
				masked.add(mask(v, fields));
			}
			return masked;
		}
		return data;
	}
}
