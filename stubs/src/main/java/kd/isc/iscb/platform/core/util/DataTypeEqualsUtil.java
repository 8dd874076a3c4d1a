// Stand-in for the product core's DataTypeEqualsUtil: whether a text is a value of a data type.
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class DataTypeEqualsUtil {
	private DataTypeEqualsUtil() {
	}

	/** Text can be any value of an unknown type; null is no value of any. */
	public static boolean isMatchType(String value, String type) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		String kind = DataTypeUtil.kind(type);
		if (kind == null || "string".equals(kind)) {
			return true;
		}
		try {
			switch (kind) {
				case "int":
					Integer.parseInt(v);
					return true;
				case "long":
					Long.parseLong(v);
					return true;
				case "decimal":
				case "double":
					new BigDecimal(v);
					return true;
				case "boolean":
					return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false") || v.equals("1") || v.equals("0");
				case "date":
					return parses(v, "yyyy-MM-dd");
				case "time":
					return parses(v, "HH:mm:ss");
				default:
					return parses(v, "yyyy-MM-dd HH:mm:ss") || parses(v, "yyyy-MM-dd");
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean parses(String v, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		return f.parse(v, pos) != null && pos.getIndex() == v.length();
	}
}
