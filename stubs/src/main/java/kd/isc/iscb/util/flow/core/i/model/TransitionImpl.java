// Stand-in for the product core's TransitionImpl: a link from one node to another; made, it joins its source's links out.
package kd.isc.iscb.util.flow.core.i.model;

import kd.isc.iscb.util.flow.core.Transition;

public class TransitionImpl implements Transition {
	private final Type type;
	private final NodeImpl target;

	public TransitionImpl(Type type, NodeImpl source, NodeImpl target) {
		this.type = type;
		this.target = target;
		source.getOutGoing().add(this);
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public NodeImpl getTarget() {
		return target;
	}
}
