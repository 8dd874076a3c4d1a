// Stand-in for the product core's DataArea: the memory of a running flow: its variables' values, and the memories of the sub-flows it runs.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataArea {
	private final Flow flow;
	private final Map<String, Object> values = new HashMap<>();
	private final List<DataArea> children = new ArrayList<>();

	public DataArea(Flow flow) {
		this.flow = flow;
	}

	public Flow getFlow() {
		return flow;
	}

	public Object getAt(Variable v) {
		return values.get(v.getName());
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public List<? extends DataArea> getChildren() {
		return children;
	}

	public void addChild(DataArea child) {
		children.add(child);
	}
}
