// Stand-in for the product core's connector Util (eas): saves a row to the store.
package kd.isc.iscb.platform.core.connector.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Util {
	private Util() {
	}

	public static void save(DynamicObject row) {
		SaveServiceHelper.save(new DynamicObject[] { row });
	}
}
