// Part of the console host that stands in for the kd.bos platform: the in-memory data store, one table
// of rows per entity id, seeded from the data file's "entities". Reads hand out copies; saves write copies back.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
	private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(1_000_000L);

	private Store() {
	}

	public static synchronized void reset() {
		TABLES.clear();
		IDS.set(1_000_000L);
	}

	public static long newId() {
		return IDS.incrementAndGet();
	}

	/** Seeds the store from {"isc_xxx": [ {row}, ... ]}: nested arrays are entries, nested objects references. */
	public static synchronized void seed(JSONObject entities) {
		for (String entity : entities.keySet()) {
			JSONArray rows = entities.getJSONArray(entity);
			for (Object r : rows) {
				DynamicObject row = fromJson(Meta.type(entity), (JSONObject) r);
				put(row);
			}
		}
	}

	private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
		DynamicObject row = new DynamicObject(type);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			Object v = e.getValue();
			if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
				DynamicObjectCollection entry = row.getDynamicObjectCollection(e.getKey());
				for (Object o : (JSONArray) v) {
					entry.add(fromJson(entry.getDynamicObjectType(), (JSONObject) o));
				}
			} else if (v instanceof JSONObject && type.getRefEntity(e.getKey()) != null) {
				row.values().put(e.getKey(), ((JSONObject) v).get("id"));
			} else if (type.getDates().contains(e.getKey())) {
				row.values().put(e.getKey(), Values.toDate(v));
			} else {
				row.values().put(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
			}
		}
		return row;
	}

	public static synchronized DynamicObject get(String entity, Object id) {
		Map<Object, DynamicObject> table = table(entity);
		DynamicObject row = table == null ? null : table.get(Values.normalizeId(id));
		return row == null ? null : copy(row, Meta.type(entity));
	}

	public static synchronized List<DynamicObject> rows(String entity) {
		List<DynamicObject> list = new ArrayList<>();
		Map<Object, DynamicObject> table = table(entity);
		if (table != null) {
			for (DynamicObject row : table.values()) {
				list.add(copy(row, Meta.type(entity)));
			}
		}
		return list;
	}

	public static synchronized Collection<String> entities() {
		return new ArrayList<>(TABLES.keySet());
	}

	/** Saves a row: a new row gets an id; references are kept as ids. */
	public static synchronized Object save(DynamicObject row) {
		if (Values.isEmptyId(row.values().get("id"))) {
			row.values().put("id", newId());
		}
		giveEntryIds(row);
		DynamicObject kept = put(copy(row, row.getDynamicObjectType()));
		Journal.add("saved", kept.getDynamicObjectType().getName() + "#" + kept.getPkValue() + " " + Journal.show(kept));
		return kept.getPkValue();
	}

	private static void giveEntryIds(DynamicObject row) {
		for (Object v : row.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject r : (DynamicObjectCollection) v) {
					if (Values.isEmptyId(r.values().get("id"))) {
						r.values().put("id", newId());
					}
					giveEntryIds(r);
				}
			}
		}
	}

	/** The entity of a row that refers to the one given by a reference field (the platform then refuses to delete it), or null. */
	public static synchronized String referrer(String entity, Object id) {
		Object key = Values.normalizeId(id);
		new ArrayList<>(TABLES.keySet()).forEach(Store::table);
		for (Map.Entry<String, Map<Object, DynamicObject>> t : TABLES.entrySet()) {
			for (Map.Entry<String, String> ref : Meta.type(t.getKey()).getRefs().entrySet()) {
				if (!entity.equals(ref.getValue())) {
					continue;
				}
				for (DynamicObject row : t.getValue().values()) {
					Object v = row.values().get(ref.getKey());
					v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
					if (!Values.isEmptyId(v) && Values.normalizeId(v).equals(key)) {
						return t.getKey();
					}
				}
			}
		}
		return null;
	}

	public static synchronized boolean delete(String entity, Object id) {
		Map<Object, DynamicObject> table = table(entity);
		boolean done = table != null && table.remove(Values.normalizeId(id)) != null;
		if (done) {
			Tables.write(entity, Values.normalizeId(id), null);
			Journal.add("deleted", entity + "#" + id);
		}
		return done;
	}

	private static DynamicObject put(DynamicObject row) {
		if (Values.isEmptyId(row.values().get("id"))) {
			row.values().put("id", newId());
		}
		Object id = Values.normalizeId(row.values().get("id"));
		row.values().put("id", id);
		if (id instanceof Long && (Long) id >= IDS.get()) {
			IDS.set((Long) id);
		}
		TABLES.computeIfAbsent(row.getDynamicObjectType().getName(), k -> new LinkedHashMap<>()).put(id, row);
		Tables.write(row.getDynamicObjectType().getName(), id, row);
		return row;
	}

	/** The stored rows of an entity; an entity with a table (Tables) has the rows the table holds now. */
	private static Map<Object, DynamicObject> table(String entity) {
		if (Tables.of(entity) != null) {
			Tables.read(entity, TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()));
		}
		return TABLES.get(entity);
	}

	/** A deep copy: entries are copied row by row, references are reduced to their ids. */
	public static DynamicObject copy(DynamicObject row, DynamicObjectType type) {
		DynamicObject c = new DynamicObject(type);
		for (Map.Entry<String, Object> e : row.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection entry = c.getDynamicObjectCollection(e.getKey());
				for (DynamicObject r : (DynamicObjectCollection) v) {
					entry.add(copy(r, entry.getDynamicObjectType()));
				}
			} else if (v instanceof DynamicObject) {
				c.values().put(e.getKey(), type.getRefEntity(e.getKey()) != null
						? ((DynamicObject) v).getPkValue() : copy((DynamicObject) v, ((DynamicObject) v).getDynamicObjectType()));
			} else {
				c.values().put(e.getKey(), v);
			}
		}
		return c;
	}
}
