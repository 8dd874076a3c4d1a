// Stand-in for the kd.bos platform's ORM: turns a data set into plain rows.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	/** The rows from start, at most limit of them, as plain rows keyed by column. */
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
		DynamicObjectType type = new DynamicObjectType("dataset");
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		Field[] fields = ds.getRowMeta().getFields();
		int i = 0;
		for (Row r : ds) {
			if (i++ < start) {
				continue;
			}
			if (rows.size() >= limit) {
				break;
			}
			DynamicObject row = new DynamicObject(type);
			for (int f = 0; f < fields.length; f++) {
				row.values().put(fields[f].getName(), r.get(f));
			}
			rows.add(row);
		}
		return rows;
	}
}
