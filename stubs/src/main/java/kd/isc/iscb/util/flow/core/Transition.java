// Stand-in for the product core's Transition: a link of a service flow, by kind (normal, compensation, error).
package kd.isc.iscb.util.flow.core;

public interface Transition {
	enum Type {
		NORMAL, COMPENSATION, ERROR
	}

	Type getType();

	Node getTarget();
}
