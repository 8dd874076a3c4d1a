// Stand-in for the kd.bos platform's SystemParamServiceHelper: application parameters (rows of bos_app_param in the store).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;

public class SystemParamServiceHelper {
	public static Object loadAppParameterFromCache(AppParam param, String key) {
		for (DynamicObject row : Store.rows("bos_app_param")) {
			if (key.equals(row.getString("number")) && (param.getAppId() == null || param.getAppId().equals(row.getString("app")))) {
				return row.get("value");
			}
		}
		return null;
	}
}
