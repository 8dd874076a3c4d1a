// Stand-in for the product core's DynamicObjectCacheProxy: rows by id or number; the ids of numbers are cached
// (and checked against the store on each use), the rows are read from the store.
package kd.isc.iscb.platform.core.cache;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class DynamicObjectCacheProxy {
	private static final Map<String, Object> IDS = CacheableObjectManager.newCache();

	private DynamicObjectCacheProxy() {
	}

	/** The row, or null when the store has none. */
	public static DynamicObject getById(Object id, String entity) {
		return id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
	}

	/** The row with the number, or null when the store has none. */
	public static DynamicObject getByNumber(String entity, String number) {
		String key = entity + "#" + number;
		Object id = IDS.get(key);
		if (id != null) {
			DynamicObject row = getById(id, entity);
			if (row != null && number.equals(D.s(row.get("number")))) {
				return row;
			}
			IDS.remove(key);
		}
		DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[] { new QFilter("number", "=", number) });
		if (row != null) {
			IDS.put(key, row.getPkValue());
		}
		return row;
	}
}
