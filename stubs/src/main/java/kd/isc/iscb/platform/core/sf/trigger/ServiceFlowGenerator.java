// Stand-in for the product core's ServiceFlowGenerator: starts an event flow by hand with the data of one
// business object, as its event would (through the flow engine's stand-in).
package kd.isc.iscb.platform.core.sf.trigger;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;

public class ServiceFlowGenerator {
	public static void generate(long flowId, Map<String, Object> data) {
		ServiceFlowEngine.start(flowId, data);
	}
}
