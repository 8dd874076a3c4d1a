// Stand-in for the product core's Json: JSON text of plain values, through fastjson.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class Json {
	private Json() {
	}

	public static String toString(Object value) {
		return JSON.toJSONString(value);
	}

	/** JSON text, indented when pretty; null values kept. */
	public static String toString(Object value, boolean pretty) {
		return pretty ? JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
				: JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
	}

	/** Maps, lists and plain values, keys in their order; a literal in parentheses, "({...})", as a script writes it, too. */
	@SuppressWarnings("unchecked")
	public static <T> T toObject(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		if (t.startsWith("(") && t.endsWith(")")) {
			t = t.substring(1, t.length() - 1);
		}
		Object value = JSON.parse(t, Feature.OrderedField);
		if (value instanceof java.util.Map) {
			((java.util.Map<String, Object>) value).replaceAll((k, v) -> plain(v));
			return (T) value;
		}
		return (T) plain(value);
	}

	/** Maps inside as LinkedHashMaps (shown as JSON text), as the product's parser gives them (its callers cast them so). */
	@SuppressWarnings("unchecked")
	private static Object plain(Object value) {
		if (value instanceof java.util.Map) {
			java.util.Map<String, Object> map = new JsonMap();
			((java.util.Map<String, Object>) value).forEach((k, v) -> map.put(k, plain(v)));
			return map;
		}
		if (value instanceof java.util.List) {
			java.util.List<Object> list = (java.util.List<Object>) value;
			list.replaceAll(Json::plain);
			return list;
		}
		return value;
	}

	/** A parsed JSON object: keys in their order, shown as JSON text. */
	private static final class JsonMap extends java.util.LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			return JSON.toJSONString(this);
		}
	}
}
