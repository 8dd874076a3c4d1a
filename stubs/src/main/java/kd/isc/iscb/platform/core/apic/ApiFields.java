// Helper of the API centre's stand-ins: the parameter rows of an API (entries inputs/outputs, names "a.b.c") as a
// checked tree of fields, sample values by data type, and the id of a reference however the row holds it.
package kd.isc.iscb.platform.core.apic;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public final class ApiFields {
	private static final String NAME = "[\\p{L}_$][\\p{L}\\p{N}_$-]*";

	private ApiFields() {
	}

	/** The fields of the entry, as nodes {name, full_name, type, is_array, required, default_value, description, children}. */
	public static List<Map<String, Object>> tree(DynamicObject api, boolean input) {
		String p = input ? "input_" : "output_";
		String what = input ? "输入参数" : "输出参数";
		Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
		int i = 0;
		for (DynamicObject row : api.getDynamicObjectCollection(input ? "inputs" : "outputs")) {
			i++;
			String full = D.s(row.get(p + "field"));
			if (full == null) {
				throw new IscBizException(String.format("%s第%d行的参数名为空。", what, i));
			}
			full = full.trim();
			String[] parts = full.split("\\.", -1);
			for (String part : parts) {
				if (!part.matches(NAME)) {
					throw new IscBizException(String.format("%s第%d行的参数名不合法：%s", what, i, full));
				}
			}
			String typeName = D.s(row.get(p + "data_type"));
			String type = type(typeName);
			if (type == null) {
				throw new IscBizException(String.format("%s %s 的数据类型%s", what, full, typeName == null ? "为空。" : "不支持：" + typeName));
			}
			if (nodes.containsKey(full)) {
				throw new IscBizException(String.format("%s %s 重复。", what, full));
			}
			Object def = input ? D.s(row.get("default_value")) : null;
			if (def != null && !"STRUCT".equals(type)) {
				try {
					def = convert(def, type);
				} catch (RuntimeException e) {
					throw new IscBizException(String.format("%s %s 的默认值 %s 不是%s类型。", what, full, def, type));
				}
			}
			Map<String, Object> node = new LinkedHashMap<>();
			node.put("name", parts[parts.length - 1]);
			node.put("full_name", full);
			node.put("type", type);
			node.put("is_array", D.x(row.get(p + "is_array")));
			node.put("required", input && D.x(row.get("required")));
			node.put("default_value", "STRUCT".equals(type) ? null : def);
			node.put("description", D.s(row.get(p + "description")));
			node.put("children", new ArrayList<Map<String, Object>>());
			nodes.put(full, node);
		}
		List<Map<String, Object>> roots = new ArrayList<>();
		for (Map<String, Object> node : nodes.values()) {
			String full = (String) node.get("full_name");
			int dot = full.lastIndexOf('.');
			if (dot < 0) {
				roots.add(node);
				continue;
			}
			Map<String, Object> parent = nodes.get(full.substring(0, dot));
			if (parent == null) {
				throw new IscBizException(String.format("%s %s 的上级参数 %s 不存在。", what, full, full.substring(0, dot)));
			}
			if (!"STRUCT".equals(parent.get("type"))) {
				throw new IscBizException(String.format("%s %s 的上级参数 %s 不是STRUCT类型。", what, full, parent.get("full_name")));
			}
			children(parent).add(node);
		}
		return roots;
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> children(Map<String, Object> node) {
		Object c = node.get("children");
		return c == null ? Collections.emptyList() : (List<Map<String, Object>>) c;
	}

	/** A sample of the fields: default values where given, else a sample of each type; arrays hold one item. */
	public static Map<String, Object> sample(List<Map<String, Object>> fields) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map<String, Object> f : fields) {
			Object v = "STRUCT".equals(f.get("type")) ? sample(children(f))
					: f.get("default_value") != null ? f.get("default_value") : sample((String) f.get("type"));
			map.put((String) f.get("name"), D.x(f.get("is_array")) ? new ArrayList<>(Collections.singletonList(v)) : v);
		}
		return map;
	}

	/** A sample value of a data type (API or integration-object type); text for types of no known sample. */
	public static Object sample(String typeName) {
		String type = type(typeName);
		if (type == null) {
			return "";
		}
		switch (type) {
		case "INTEGER":
			return 0;
		case "LONG":
			return 0L;
		case "DECIMAL":
			return BigDecimal.ZERO;
		case "BOOLEAN":
			return Boolean.FALSE;
		case "DATE":
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		case "DATETIME":
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		case "STRUCT":
			return new LinkedHashMap<String, Object>();
		default:
			return "";
		}
	}

	/** The API field type of a type name (case and common aliases aside), null when none. */
	public static String type(String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		String n = name.trim().toUpperCase();
		switch (n) {
		case "INT":
			return "INTEGER";
		case "BIGINT":
			return "LONG";
		case "NUMBER":
		case "NUMERIC":
		case "FLOAT":
		case "DOUBLE":
		case "BIGDECIMAL":
			return "DECIMAL";
		case "TIMESTAMP":
			return "DATETIME";
		case "TEXT":
		case "VARCHAR":
		case "CHAR":
			return "STRING";
		case "BOOL":
			return "BOOLEAN";
		case "OBJECT":
		case "MAP":
			return "STRUCT";
		default:
			for (IscFieldType t : IscFieldType.values()) {
				if (t.getTypeName().equals(n)) {
					return n;
				}
			}
			return null;
		}
	}

	/** A value as the type holds it; an error where it is not of the type. */
	public static Object convert(Object v, String type) {
		if (v == null) {
			return null;
		}
		String s = v.toString().trim();
		switch (type) {
		case "INTEGER":
			return Integer.valueOf(s);
		case "LONG":
			return Long.valueOf(s);
		case "DECIMAL":
			return new BigDecimal(s);
		case "BOOLEAN":
			if (!s.matches("(?i)true|false|1|0")) {
				throw new IllegalArgumentException(s);
			}
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		case "DATE":
		case "DATETIME":
			D.t(s);
			return s;
		default:
			return v;
		}
	}

	/** The id of a reference field, whether the row holds the referenced row, a map with its id, or the id. */
	public static long refId(DynamicObject row, String field) {
		Object v = row.get(field);
		if (v instanceof Map) {
			v = ((Map<?, ?>) v).get("id");
		}
		long id = D.l(v);
		return id != 0 ? id : D.l(row.get(field + "_id"));
	}
}
