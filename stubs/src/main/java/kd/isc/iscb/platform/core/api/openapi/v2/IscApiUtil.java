// Stand-in for the product core's IscApiUtil: the answer of an API in the envelope of its route version. Version 2
// answers as the platform's ApiResult (status, errorCode, message, data); version 1 as {success, message, data}.
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ApiUtil;

public class IscApiUtil {
	public static void setOutputByVersion(Map<String, Object> output, DynamicObject api) {
		Map<String, Object> body = new LinkedHashMap<>(output);
		output.clear();
		if (ApiUtil.isVersion2Api(api)) {
			output.put("status", Boolean.TRUE);
			output.put("errorCode", "0");
			output.put("message", null);
		} else {
			output.put("success", Boolean.TRUE);
			output.put("message", null);
		}
		output.putAll(body);
	}
}
