// Stand-in for the kd.bos platform's SaveServiceHelper: writes rows into the host's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] rows) {
		for (DynamicObject row : rows) {
			Store.save(row);
		}
		return rows;
	}

	public static void update(DynamicObject[] rows) {
		save(rows);
	}

	public static void update(DynamicObject row) {
		Store.save(row);
	}
}
