// Stand-in for the product core's ApiUtil: an API published on the version 2 route (openapi_version "2").
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;

public class ApiUtil {
	public static boolean isVersion2Api(DynamicObject api) {
		return "2".equals(String.valueOf(api.get("openapi_version")).trim());
	}
}
