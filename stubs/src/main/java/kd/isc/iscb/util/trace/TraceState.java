// Stand-in for the product core's TraceState: the states of a traced task (R running, S success, F failed), their labels and colours.
package kd.isc.iscb.util.trace;

import kd.bos.dataentity.resource.ResManager;

public final class TraceState {
	private TraceState() {
	}

	public static String getLabel(String state) {
		if ("R".equals(state)) {
			return ResManager.loadKDString("运行中", "TraceState_0", "isc-iscb-platform-util");
		} else if ("S".equals(state)) {
			return ResManager.loadKDString("成功", "TraceState_1", "isc-iscb-platform-util");
		} else if ("F".equals(state)) {
			return ResManager.loadKDString("失败", "TraceState_2", "isc-iscb-platform-util");
		}
		return state == null ? "" : state;
	}

	public static String getColor(String state) {
		if ("R".equals(state)) {
			return "blue";
		} else if ("S".equals(state)) {
			return "green";
		} else if ("F".equals(state)) {
			return "red";
		}
		return "gray";
	}
}
