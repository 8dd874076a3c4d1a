// Stand-in for the product core's FlowStarter: the ways a service flow starts (its init_mode) and the diagram a
// new flow of each way begins with.
package kd.isc.iscb.platform.core.sf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;

public final class FlowStarter {
	private FlowStarter() {
	}

	public enum Type {
		MANUAL("ManualStarter"), TIMER("TimerStarter"), EVENT("EventStarter"), SUB_FLOW("SubFlowStarter");

		private final String nodeType;

		Type(String nodeType) {
			this.nodeType = nodeType;
		}

		/** A start node of this way and an end node, not yet linked (JSON). */
		public String defaultDiagram() {
			Map<String, Object> nodes = new LinkedHashMap<>();
			nodes.put("1", node("1", "开始", nodeType, 130));
			nodes.put("2", node("2", "结束", "End", 440));
			Map<String, Object> diagram = new LinkedHashMap<>();
			diagram.put("count", "2");
			diagram.put("nodes", nodes);
			diagram.put("links", new LinkedHashMap<>());
			return Json.toString(diagram);
		}

		private static Map<String, Object> node(String id, String title, String type, int y) {
			Map<String, Object> coordinate = new LinkedHashMap<>();
			coordinate.put("x", 120);
			coordinate.put("y", y);
			coordinate.put("height", 45);
			coordinate.put("width", 200);
			Map<String, Object> node = new LinkedHashMap<>();
			node.put("id", id);
			node.put("title", title);
			node.put("type", type);
			node.put("coordinate", coordinate);
			return node;
		}
	}
}
