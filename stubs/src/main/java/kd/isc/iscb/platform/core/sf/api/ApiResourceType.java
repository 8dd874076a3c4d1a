// Stand-in for the product core's ApiResourceType: the APIs a service flow's function node calls, each with the
// entries its rows keep their input and output parameters in ("inputs"/"outputs": field, data type, description).
package kd.isc.iscb.platform.core.sf.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public enum ApiResourceType {
	isc_apic_script, isc_apic_for_external_api, isc_apic_mservice;

	/** The input parameters: param_input_name, param_input_type, param_input_title. */
	public List<Map<String, String>> getInput(DynamicObject api) {
		return params(api, "input");
	}

	/** The output parameters: param_output_name, param_output_type, param_output_title. */
	public List<Map<String, String>> getOutput(DynamicObject api) {
		return params(api, "output");
	}

	private static List<Map<String, String>> params(DynamicObject api, String kind) {
		List<Map<String, String>> list = new ArrayList<>();
		if (api == null) {
			return list;
		}
		for (DynamicObject row : api.getDynamicObjectCollection(kind + "s")) {
			Map<String, String> p = new LinkedHashMap<>();
			p.put("param_" + kind + "_name", row.getString(kind + "_field"));
			p.put("param_" + kind + "_type", row.getString(kind + "_data_type"));
			p.put("param_" + kind + "_title", row.getString(kind + "_description"));
			list.add(p);
		}
		return list;
	}
}
