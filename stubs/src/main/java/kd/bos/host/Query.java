// Part of the console host that stands in for the kd.bos platform: selects, orders and projects
// the store's rows for the query services.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
	private Query() {
	}

	public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : Store.rows(entity)) {
			if (QFilter.testAll(filters, row)) {
				rows.add(row);
			}
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			rows.sort(order(orderBy));
		}
		return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
	}

	/**
	 * Rows of a query that selects fields of an entry ("entry.field"): one for each row of the entry that the
	 * filters hold for, as the platform joins the entry; other queries keep their rows.
	 */
	public static List<DynamicObject> entryRows(List<DynamicObject> rows, String fields, QFilter[] filters) {
		if (rows.isEmpty() || fields == null) {
			return rows;
		}
		String entry = null;
		for (String f : fields.split(",")) {
			String head = f.trim().split("\\.")[0];
			if (f.contains(".") && rows.get(0).get(head) instanceof DynamicObjectCollection) {
				entry = head;
				break;
			}
		}
		if (entry == null) {
			return rows;
		}
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject row : rows) {
			DynamicObjectCollection all = (DynamicObjectCollection) row.get(entry);
			for (DynamicObject e : all) {
				DynamicObject joined = new DynamicObject(row.getDynamicObjectType());
				joined.values().putAll(row.values());
				DynamicObjectCollection one = new DynamicObjectCollection(all.getDynamicObjectType(), joined);
				one.add(e);
				joined.values().put(entry, one);
				if (QFilter.testAll(filters, joined)) {
					out.add(joined);
				}
			}
		}
		return out;
	}

	public static Object path(DynamicObject row, String path) {
		List<Object> out = new ArrayList<>();
		QFilter.collect(row, path.trim().split("\\."), 0, out);
		return out.isEmpty() ? null : out.get(0);
	}

	private static Comparator<DynamicObject> order(String orderBy) {
		Comparator<DynamicObject> result = null;
		for (String part : orderBy.split(",")) {
			String[] p = part.trim().split("\\s+");
			boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
			Comparator<DynamicObject> c = (a, b) -> compare(path(a, p[0]), path(b, p[0]));
			c = desc ? c.reversed() : c;
			result = result == null ? c : result.thenComparing(c);
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** A query row: the fields asked for, under their names as written ("a.b" too, "x as y" under y). */
	public static DynamicObjectCollection project(String entity, List<DynamicObject> rows, String fields) {
		DynamicObjectType type = new DynamicObjectType(entity);
		DynamicObjectCollection result = new DynamicObjectCollection(type, null);
		for (DynamicObject row : rows) {
			DynamicObject r = new DynamicObject(type);
			if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
				for (String k : row.values().keySet()) {
					Object v = row.get(k);
					r.values().put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
				}
			} else {
				for (String f : fields.split(",")) {
					String[] as = f.trim().split("\\s+(?i:as)\\s+");
					if (!as[0].isEmpty()) {
						r.values().put(as.length > 1 ? as[1].trim() : as[0], path(row, as[0]));
					}
				}
			}
			result.add(r);
		}
		return result;
	}
}
