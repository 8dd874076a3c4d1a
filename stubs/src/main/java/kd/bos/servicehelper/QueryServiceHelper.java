// Stand-in for the kd.bos platform's QueryServiceHelper: plain rows of the fields asked for, from the host's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return query(entity, fields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		return query(entity, fields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		return Query.project(entity, Query.entryRows(Query.select(entity, filters, orderBy, top), fields, filters), fields);
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, Object pk) {
		return Store.get(entity, pk) != null;
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Query.select(entity, filters, null, 1).isEmpty();
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
		List<Object> pks = new ArrayList<>();
		for (DynamicObject row : Query.select(entity, filters, orderBy, top)) {
			pks.add(row.getPkValue());
		}
		return pks;
	}
}
