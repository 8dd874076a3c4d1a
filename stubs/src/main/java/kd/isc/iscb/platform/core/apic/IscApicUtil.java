// Stand-in for the product core's IscApicUtil: the input and output schemas of an API from its entries
// inputs/outputs, with an error for a blank, bad or repeated name, an unknown type, a parent that is missing
// or not STRUCT, or a default value not of its type.
package kd.isc.iscb.platform.core.apic;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IscApicUtil {
	public static List<Map<String, Object>> getInputSchema(DynamicObject api) {
		return ApiFields.tree(api, true);
	}

	public static List<Map<String, Object>> getOutputSchema(DynamicObject api) {
		return ApiFields.tree(api, false);
	}
}
