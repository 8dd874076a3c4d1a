// Stand-in for the product core's Execution: one activity of a running flow, and the node it runs.
package kd.isc.iscb.util.flow.core;

public class Execution {
	private final String id;
	private final Node define;

	public Execution(String id, Node define) {
		this.id = id;
		this.define = define;
	}

	public String getId() {
		return id;
	}

	public Node getDefine() {
		return define;
	}
}
