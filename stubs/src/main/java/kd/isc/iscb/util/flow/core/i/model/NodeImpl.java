// Stand-in for the product core's NodeImpl: a node of a flow's design, with its type and its links out.
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.flow.core.Node;

public class NodeImpl implements Node {
	private final String id;
	private final String title;
	private final String type;
	private final List<TransitionImpl> outGoing = new ArrayList<>();

	public NodeImpl(String id, String title, String type) {
		this.id = id;
		this.title = title;
		this.type = type;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public List<TransitionImpl> getOutGoing() {
		return outGoing;
	}
}
