// Stand-in for the kd.bos platform's QFilter: a condition on a property path, joined with and/or,
// evaluated for real on the rows of the host's store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The joined conditions, each {"and" or "or", QFilter}. */
	public List<Object[]> getNests() {
		return nests;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/**
	 * A condition written as text: "property cp value", the value a number or a quoted text; conditions joined with
	 * "and" / "or" (each may stand in parentheses), as a filter's text reads.
	 */
	public static QFilter of(String text, Object... params) {
		List<String> parts = new ArrayList<>();
		List<String> links = new ArrayList<>();
		String whole = unwrap(text);
		split(whole, parts, links);
		if (parts.size() > 1) {
			QFilter f = of(parts.get(0), params);
			for (int i = 1; i < parts.size(); i++) {
				if ("and".equals(links.get(i - 1))) {
					f.and(of(parts.get(i), params));
				} else {
					f.or(of(parts.get(i), params));
				}
			}
			return f;
		}
		return single(whole, params);
	}

	/** Splits a text at its top-level " and " / " or " (outside parentheses and quotes); a part in parentheses loses them. */
	private static void split(String text, List<String> parts, List<String> links) {
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		String lower = text.toLowerCase();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ' ') {
				String link = lower.startsWith(" and ", i) ? "and" : lower.startsWith(" or ", i) ? "or" : null;
				if (link != null) {
					parts.add(unwrap(text.substring(start, i)));
					links.add(link);
					i += link.length() + 1;
					start = i + 1;
				}
			}
		}
		parts.add(unwrap(text.substring(start)));
	}

	private static String unwrap(String part) {
		String p = part.trim();
		if (p.startsWith("(") && p.endsWith(")")) {
			int depth = 0;
			for (int i = 0; i < p.length(); i++) {
				depth += p.charAt(i) == '(' ? 1 : p.charAt(i) == ')' ? -1 : 0;
				if (depth == 0 && i < p.length() - 1) {
					return p;
				}
			}
			return p.substring(1, p.length() - 1).trim();
		}
		return p;
	}

	private static QFilter single(String text, Object... params) {
		java.util.regex.Matcher m = Pattern.compile("\\s*([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<|not in|in|like)\\s*(.*)", Pattern.CASE_INSENSITIVE).matcher(text);
		if (!m.matches()) {
			throw new IllegalArgumentException("not a filter: " + text);
		}
		String v = m.group(3).trim();
		Object value;
		// In this stub every "?" takes the first parameter, because each joined part is parsed
		// again with the whole parameter list; the platform's QFilter.of binds the "?" marks to
		// the parameters in order.
		if ("?".equals(v) && params.length > 0) {
			value = params[0];
		} else if (v.startsWith("(") && v.endsWith(")")) {
			List<Object> list = new ArrayList<>();
			for (String item : v.substring(1, v.length() - 1).split(",")) {
				String t = item.trim();
				list.add(t.startsWith("'") ? t.substring(1, t.length() - 1) : Values.parse(t));
			}
			value = list;
		} else {
			value = v.startsWith("'") ? v.substring(1, v.length() - 1) : Values.parse(v);
		}
		return new QFilter(m.group(1), m.group(2), value);
	}

	/** Joins another condition; a null one adds nothing. */
	public QFilter and(QFilter other) {
		if (other != null) {
			nests.add(new Object[] { "and", other });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		if (other != null) {
			nests.add(new Object[] { "or", other });
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** True where the row meets this condition and its joined ones, read left to right. */
	public boolean test(DynamicObject row) {
		boolean result = testSelf(row);
		for (Object[] n : nests) {
			boolean next = ((QFilter) n[1]).test(row);
			result = "and".equals(n[0]) ? result && next : result || next;
		}
		return result;
	}

	public static boolean testAll(QFilter[] filters, DynamicObject row) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(row)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean testSelf(DynamicObject row) {
		List<Object> found = new ArrayList<>();
		collect(row, property.trim().split("\\."), 0, found);
		if (found.isEmpty()) {
			found.add(null);
		}
		boolean negated = cp.startsWith("not") || cp.equals("!=") || cp.equals("<>");
		return negated ? found.stream().allMatch(this::compare) : found.stream().anyMatch(this::compare);
	}

	/** The values at a property path; an entry on the way gives the values of all its rows. */
	public static void collect(Object current, String[] path, int i, List<Object> out) {
		if (current instanceof DynamicObjectCollection) {
			for (DynamicObject r : (DynamicObjectCollection) current) {
				collect(r, path, i, out);
			}
			return;
		}
		if (i == path.length) {
			out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
			return;
		}
		if (!(current instanceof DynamicObject)) {
			out.add(null);
			return;
		}
		DynamicObject row = (DynamicObject) current;
		String part = path[i];
		Object next = "id".equals(part) ? row.getPkValue() : row.get(part);
		if (next == null && i < path.length - 1 && row.values().containsKey(part + "." + path[i + 1])) {
			next = row.values().get(part + "." + path[i + 1]);
			i++;
		}
		collect(next, path, i + 1, out);
	}

	private boolean compare(Object v) {
		switch (cp) {
		case "=":
			return same(v, value);
		case "!=":
		case "<>":
			return !same(v, value);
		case ">":
			return order(v, value) > 0;
		case ">=":
			return order(v, value) >= 0;
		case "<":
			return order(v, value) < 0;
		case "<=":
			return order(v, value) <= 0;
		case "in":
			return values().stream().anyMatch(x -> same(v, x));
		case "not in":
			return values().stream().noneMatch(x -> same(v, x));
		case "like":
			return v != null && like(v.toString(), String.valueOf(value), false);
		case "ilike":
			return v != null && like(v.toString(), String.valueOf(value), true);
		case "not like":
			return v == null || !like(v.toString(), String.valueOf(value), false);
		case "match":
		case "ftlike":
			return v != null && v.toString().toLowerCase().contains(String.valueOf(value).toLowerCase());
		case "is null":
			return v == null || "".equals(v) || (v instanceof String && ((String) v).trim().isEmpty());
		case "is not null":
			return !(v == null || "".equals(v));
		default:
			throw new IllegalArgumentException("unsupported compare: " + cp);
		}
	}

	private Collection<?> values() {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof long[]) {
			return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
		}
		return Arrays.asList(value);
	}

	private static boolean like(String s, String pattern, boolean ignoreCase) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL)
				.matcher(s).matches();
	}

	static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return (a == null || "".equals(a)) && (b == null || "".equals(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Values.toBoolean(a) == Values.toBoolean(b);
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y) == 0;
		}
		return a.toString().equals(b.toString());
	}

	private static int order(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Date || b instanceof Date) {
			return Values.toDate(a).compareTo(Values.toDate(b));
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		return a.toString().compareTo(b.toString());
	}

	private static Object plain(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	private static BigDecimal number(Object v) {
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
			return new BigDecimal(((String) v).trim());
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
		for (Object[] n : nests) {
			sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
		}
		return sb.toString();
	}
}
