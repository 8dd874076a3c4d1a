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

	/** Maps, lists and plain values, keys in their order; the text may be wrapped in parentheses: "({...})". */
	@SuppressWarnings("unchecked")
	public static <T> T toObject(String text) {
		if (text != null && text.trim().startsWith("(") && text.trim().endsWith(")")) {
			text = text.trim().substring(1, text.trim().length() - 1);
		}
		return text == null ? null : (T) JSON.parse(text, Feature.OrderedField);
	}
}
