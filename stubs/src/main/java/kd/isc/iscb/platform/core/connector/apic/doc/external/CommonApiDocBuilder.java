// Stand-in for the product core's CommonApiDocBuilder: a sample request of an API's input schema (default values
// where given, else a sample of each type; arrays hold one item).
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.ApiFields;

public class CommonApiDocBuilder {
	private static final CommonApiDocBuilder INSTANCE = new CommonApiDocBuilder();

	public static CommonApiDocBuilder getInstance() {
		return INSTANCE;
	}

	public Map<String, Object> parseParam(List<Map<String, Object>> inputs) {
		return ApiFields.sample(inputs);
	}
}
