// Stand-in for the product core's Variable: a variable of a service flow, its name, title and attributes (such as "define", the variable's definition from the flow's design).
package kd.isc.iscb.util.flow.core;

import java.util.Map;

public class Variable {
	private final String name;
	private final String title;
	private final Map<String, Object> attributes;

	public Variable(String name, String title, Map<String, Object> attributes) {
		this.name = name;
		this.title = title;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public Object getAttribute(String key) {
		return attributes == null ? null : attributes.get(key);
	}
}
