// Stand-in for the kd.bos platform's ParameterReader: the public parameters (rows of bos_public_param in the store).
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ParameterReader {
	public static Map<String, Object> loadPublicParameterFromCache() {
		Map<String, Object> params = new HashMap<>();
		for (DynamicObject row : Store.rows("bos_public_param")) {
			params.put(row.getString("number"), row.get("value"));
		}
		return params;
	}
}
