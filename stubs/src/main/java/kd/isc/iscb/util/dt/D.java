// Stand-in for the product core's D: conversions of loosely typed values.
package kd.isc.iscb.util.dt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

public final class D {
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	private D() {
	}

	/** The text of a value, without leading or trailing blanks; null for null or blank text. */
	public static String s(Object v) {
		if (v == null) {
			return null;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : s;
	}

	public static long l(Object v) {
		if (v instanceof DynamicObject) {
			return l(((DynamicObject) v).getPkValue());
		}
		return v instanceof String && ((String) v).trim().isEmpty() ? 0L : Values.toLong(v);
	}

	public static int i(Object v) {
		return (int) l(v);
	}

	public static boolean x(Object v) {
		return Values.toBoolean(v);
	}

	public static Timestamp t(Object v) {
		return Values.toDate(v);
	}

	public static RuntimeException e(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage(), e);
	}
}
