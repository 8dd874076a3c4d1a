// Stand-in for the product core's FileResourceUtil: resources as plain maps (the content of resource files and
// packages: fields by name, entries as lists of maps, references as ids, "$entityname" naming the entity) and back.
package kd.isc.iscb.platform.core.imp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class FileResourceUtil {
	public static String getEntityTitle(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();
	}

	/** A row as a plain map: fields by name, entries as lists of maps, references as their ids. */
	public static Map<String, Object> toMap(DynamicObject row) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : row.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				List<Object> list = new ArrayList<>();
				for (DynamicObject r : (DynamicObjectCollection) v) {
					list.add(toMap(r));
				}
				v = list;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof LocaleString) {
				v = v.toString();
			} else if (v instanceof Date) {
				v = ((Date) v).getTime();
			}
			map.put(e.getKey(), v);
		}
		return map;
	}

	/** Saves a resource map into the entity its "$entityname" names (or the one given), over the row of its id. */
	public static DynamicObject save(String entity, Map<String, Object> resource) {
		String name = entity != null ? entity : D.s(resource.get("$entityname"));
		if (name == null) {
			throw new IscBizException("资源缺少实体标识($entityname)：" + resource.keySet());
		}
		Object id = resource.get("id") != null ? resource.get("id") : resource.get("$id");
		DynamicObject row = D.s(id) == null || "0".equals(D.s(id)) ? null : BusinessDataServiceHelper.loadSingle(id, name);
		if (row == null) {
			row = BusinessDataServiceHelper.newDynamicObject(name);
			row.set("id", id);
		}
		DynamicObjectUtil.fill(row, resource);
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}
}
