// Stand-in for the kd.bos platform's DynamicObject: one row of an entity, its fields as plain values.
// A reference field holds the referenced row or its id; the id is resolved from the store on read; a dotted name
// ("parent.id") reads along the references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	/** The entry the row is in, if any. */
	transient DynamicObjectCollection owner;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** The raw values, as the host's store and the console see them. */
	public Map<String, Object> values() {
		return values;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name) || type.isEntry(name) || type.getRefEntity(name) != null;
	}

	public Object get(String name) {
		Object value = values.get(name);
		String ref = refEntity(name);
		if (ref != null && value != null && !(value instanceof DynamicObject)) {
			DynamicObject row = Store.get(ref, value);
			values.put(name, row);
			return row;
		}
		if (value == null && type.isText(name)) {
			// a text or combo field holds empty text, never null
			return "";
		}
		if (value == null && type.isEntry(name)) {
			DynamicObjectCollection entry = new DynamicObjectCollection(type.getEntryType(name), this);
			values.put(name, entry);
			return entry;
		}
		if (value == null && !values.containsKey(name)) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) {
					return e.getValue();
				}
			}
		}
		if (value == null && name.matches(".+\\.[a-z]{2}_[A-Z]{2}") && !values.containsKey(name)) {
			// a multilingual field in one language ("name.zh_CN"): the field's value
			return get(name.substring(0, name.lastIndexOf('.')));
		}
		if (value == null && name.indexOf('.') > 0 && !values.containsKey(name)) {
			return kd.bos.host.Query.path(this, name);
		}
		if (value == null && "seq".equals(name) && owner != null && !values.containsKey(name)) {
			return owner.indexOf(this) + 1;
		}
		if (value == null && name.endsWith("_id") && !values.containsKey(name)) {
			String base = name.substring(0, name.length() - 3);
			if (type.getRefEntity(base) != null) {
				Object refRow = get(base);
				return refRow == null ? 0L : Values.toLong(((DynamicObject) refRow).getPkValue());
			}
		}
		return value;
	}

	/** The entity a reference field refers to; "@field" in the metadata: the entity that field of the row names. */
	private String refEntity(String name) {
		String ref = type.getRefEntity(name);
		if (ref != null && ref.startsWith("@")) {
			Object entity = values.get(ref.substring(1));
			return entity == null ? null : entity.toString();
		}
		return ref;
	}

	public Object get(int index) {
		return values.values().toArray()[index];
	}

	public void set(String name, Object value) {
		if (value instanceof Number && type.isText(name)) {
			value = value.toString();
		} else if (type.getDates().contains(name)) {
			value = Values.toDate(value);
		} else if (type.isEntry(name) && !(value instanceof DynamicObjectCollection)
				&& type.getEntryType(name).getRefEntity("fbasedataid") != null) {
			// a multi-reference field: an id or a list of ids becomes its rows, each holding the row referred to
			DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
			for (Object id : value instanceof java.util.Collection ? (java.util.Collection<?>) value : java.util.Collections.singletonList(value)) {
				if (!Values.isEmptyId(id)) {
					rows.addNew().set("fbasedataid", id);
				}
			}
			value = rows;
		}
		if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
			((DynamicObjectCollection) value).setParent(this);
		}
		if (name.endsWith("_id") && !values.containsKey(name) && type.getRefEntity(name.substring(0, name.length() - 3)) != null) {
			values.put(name.substring(0, name.length() - 3), Values.isEmptyId(value) ? null : value);
			return;
		}
		values.put(name, value);
	}

	public Object getPkValue() {
		Object pk = values.get("id");
		return pk == null ? 0L : pk;
	}

	public String getString(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return v == null ? null : v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? Values.toLong(((DynamicObject) v).getPkValue()) : Values.toLong(v);
	}

	public int getInt(String name) {
		return (int) Values.toLong(get(name));
	}

	public boolean getBoolean(String name) {
		return Values.toBoolean(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		return v == null ? null : v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
	}

	public IDataStorage getDataStorage() {
		return p -> values.get(p.getName());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		if (v == null) {
			DynamicObjectCollection entry = new DynamicObjectCollection(type.getEntryType(name), this);
			values.put(name, entry);
			return entry;
		}
		return (DynamicObjectCollection) v;
	}

	/**
	 * Two stored rows of an entity (not entry rows) with the same primary key are the same data, however often they
	 * were loaded (a reference field's row and the row loaded anew compare equal); any other row is only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DynamicObject) || !(type instanceof kd.bos.entity.MainEntityType)) {
			return false;
		}
		DynamicObject other = (DynamicObject) o;
		Object a = values.get("id");
		Object b = other.values.get("id");
		return !Values.isEmptyId(a) && !Values.isEmptyId(b) && type.getName().equals(other.type.getName())
				&& Values.normalizeId(a).equals(Values.normalizeId(b));
	}

	@Override
	public int hashCode() {
		return type instanceof kd.bos.entity.MainEntityType ? type.getName().hashCode() : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
