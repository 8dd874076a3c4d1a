// Stand-in for the product core's Node: a node of a service flow.
package kd.isc.iscb.util.flow.core;

public interface Node {
	String getId();

	String getTitle();
}
