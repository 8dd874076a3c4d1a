// Stand-in for the kd.bos platform's BusinessDataServiceHelper: loads and creates rows of the host's store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.get(entity, pk);
	}

	/**
	 * The fields argument is ignored in this stub, so the whole row comes back, whereas the
	 * platform's helper loads only the listed fields.
	 */
	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return Store.get(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Store.get(type.getName(), pk);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> rows = Query.select(entity, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return Store.get(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
		return Store.get(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, fields, filters);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return java.util.Arrays.stream(pks).map(pk -> Store.get(type.getName(), pk))
				.filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null, -1);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		return load(entity, fields, filters, orderBy, -1);
	}

	/**
	 * This stub drops fields here too and queries the store directly.
	 */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		return Query.select(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject row : Query.select(entity, filters, null, -1)) {
			map.put(row.getPkValue(), row);
		}
		return map;
	}

	public static DynamicObject loadHead(Object pk, kd.bos.entity.MainEntityType type) {
		return Store.get(type.getName(), pk);
	}

	public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
		return loadFromCache(type.getName(), filters);
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(Meta.type(entity));
	}
}
