// Stand-in for the product core's StringUtil.
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The text cut to at most max characters. */
	public static String trim(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	/** The text of a value cut to at most max characters; null for null. */
	public static String trim(Object v, int max) {
		return v == null ? null : trim(v.toString(), max);
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(java.util.Locale.ROOT);
	}

	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase(java.util.Locale.ROOT);
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(o);
		}
		return sb.toString();
	}

	public static String[] split(String s, char separator) {
		List<String> parts = new ArrayList<>();
		int from = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == separator) {
				parts.add(s.substring(from, i));
				from = i + 1;
			}
		}
		return parts.toArray(new String[0]);
	}

	/** An error's stack trace, its causes included. */
	public static String toString(Throwable e) {
		if (e == null) {
			return null;
		}
		java.io.StringWriter sw = new java.io.StringWriter();
		e.printStackTrace(new java.io.PrintWriter(sw));
		return sw.toString();
	}

	/** The messages of an error and of its causes, one per line. */
	public static String getCascadeMessage(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(t.getMessage() == null ? t.getClass().getName() : t.getMessage());
		}
		return sb.toString();
	}
}
