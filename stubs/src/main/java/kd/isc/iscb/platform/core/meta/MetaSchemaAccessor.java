// Stand-in for the product core's MetaSchemaAccessor: runs one method on an integration object's data, with the parameters given as field values; TABLE and VIEW objects over JDBC (a database needs no proxy user).
package kd.isc.iscb.platform.core.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;

public class MetaSchemaAccessor {
	/** QUERY: the rows whose fields equal the parameters; COUNT: their number; SAVE: writes the parameters as a row
	 * (updating the one with the same primary key), true when it updated; DELETE: removes the matching rows, their number. */
	public enum Method {
		QUERY, COUNT, SAVE, DELETE
	}

	public static Object run(DynamicObject meta, Method method, Map<String, Object> params, String proxyUser) {
		MetaTable mt = MetaTable.of(meta);
		Map<String, Object> values = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
		try (ConnectionWrapper cn = mt.connect()) {
			List<Object> args = new ArrayList<>();
			String where = MetaTable.where(values, args);
			switch (method) {
			case QUERY:
				return mt.select(cn, mt.columns(false), where, args, 0, 0);
			case COUNT:
				return mt.count(cn, where, args);
			case SAVE:
				if (values.isEmpty()) {
					throw new IscBizException("没有要保存的字段。");
				}
				return mt.save(cn, values, mt.columns(true));
			default:
				if (where == null) {
					throw new IscBizException("删除必须指定条件。");
				}
				return mt.delete(cn, where, args);
			}
		}
	}
}
