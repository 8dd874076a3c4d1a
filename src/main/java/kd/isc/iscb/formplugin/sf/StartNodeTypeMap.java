/*
 * Maps a service flow's init_mode value to the start node type used in its diagram, using a fixed
 * table filled once in the static block.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务流程的启动方式（init_mode）与流程图中开始节点类型的对应关系
 */
public class StartNodeTypeMap {
	private static final Map<String, String> STARTERS = new HashMap<>(4);

	static {
		STARTERS.put("MANUAL", "ManualStarter");
		STARTERS.put("TIMER", "TimerStarter");
		STARTERS.put("EVENT", "EventStarter");
		STARTERS.put("SUB_FLOW", "SubFlowStarter");
	}

	private StartNodeTypeMap() {
	}

	/**
	 * 启动方式对应的开始节点类型；未知的启动方式为null
	 */
	public static String getStarterByType(String initMode) {
		// An unknown or null mode returns null because HashMap.get finds no entry.
		return STARTERS.get(initMode);
	}
}
