// Stand-in for the product core's Flow: a released service flow: its id, attributes, variables and nodes.
package kd.isc.iscb.util.flow.core;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;

public class Flow {
	private final String id;
	private final Map<String, Object> attributes;
	private final Map<String, Variable> variables = new LinkedHashMap<>();
	private final Map<String, NodeImpl> nodes = new LinkedHashMap<>();

	public Flow(String id, Map<String, Object> attributes) {
		this.id = id;
		this.attributes = attributes == null ? new LinkedHashMap<>() : attributes;
	}

	public String getId() {
		return id;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void addVariable(Variable v) {
		variables.put(v.getName(), v);
	}

	public Map<String, ? extends Variable> getVariables() {
		return Collections.unmodifiableMap(variables);
	}

	public Variable getVariable(String name) {
		return variables.get(name);
	}

	public void addNode(NodeImpl node) {
		nodes.put(node.getId(), node);
	}

	public Collection<NodeImpl> getNodes() {
		return Collections.unmodifiableCollection(nodes.values());
	}

	/** The flow's program, node by node: id, type and title, then each link out of it. */
	public String dumpMicroPrograms() {
		StringBuilder sb = new StringBuilder();
		for (NodeImpl n : nodes.values()) {
			sb.append(n.getId()).append(" [").append(n.getType()).append("] ").append(n.getTitle()).append('\n');
			for (TransitionImpl t : n.getOutGoing()) {
				sb.append("  -").append(t.getType()).append("-> ").append(t.getTarget().getId()).append('\n');
			}
		}
		return sb.toString();
	}
}
