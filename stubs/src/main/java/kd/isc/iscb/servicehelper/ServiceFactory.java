// Stand-in for the product's ServiceFactory: the product's services by name; it lists those whose stand-ins exist here.
package kd.isc.iscb.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;

public class ServiceFactory {
	private static final Map<String, Class<?>> SERVICES = new LinkedHashMap<>();
	static {
		SERVICES.put("ServiceFlowService", ServiceFlowEngine.class);
	}
}
