// Part of the console host that stands in for the kd.bos platform: plain value conversions.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
	private Values() {
	}

	public static long toLong(Object v) {
		if (v == null || "".equals(v)) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1L : 0L;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		return new BigDecimal(v.toString().trim()).longValue();
	}

	public static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	public static Timestamp toDate(Object v) {
		if (v == null || "".equals(v)) {
			return null;
		}
		if (v instanceof Timestamp) {
			return (Timestamp) v;
		}
		if (v instanceof Date) {
			return new Timestamp(((Date) v).getTime());
		}
		if (v instanceof Number) {
			return new Timestamp(((Number) v).longValue());
		}
		String s = v.toString().trim();
		// the last pattern: a date's own text (Date.toString), as D.s writes it
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy" }) {
			try {
				return new Timestamp(new SimpleDateFormat(pattern, Locale.US).parse(s).getTime());
			} catch (ParseException e) {
				// next pattern
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}

	public static boolean isEmptyId(Object v) {
		return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L) || "0".equals(v);
	}

	/** Ids are kept as Long where they are numbers, so that 1, 1L and "1" name the same row. */
	public static Object normalizeId(Object v) {
		if (v instanceof DynamicObject) {
			return normalizeId(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
			return Long.parseLong((String) v);
		}
		return v;
	}

	/** A value typed on the command line: a JSON literal where it is one, else the text itself. */
	public static Object parse(String text) {
		String t = text.trim();
		if (t.matches("-?\\d{1,18}")) {
			return Long.parseLong(t);
		}
		if (t.matches("-?\\d+\\.\\d+")) {
			return new BigDecimal(t);
		}
		if ("true".equals(t) || "false".equals(t)) {
			return Boolean.valueOf(t);
		}
		if ("null".equals(t)) {
			return null;
		}
		if (t.startsWith("{") || t.startsWith("[") || t.startsWith("\"")) {
			try {
				return JSON.parse(t);
			} catch (RuntimeException e) {
				return text;
			}
		}
		return text;
	}
}
