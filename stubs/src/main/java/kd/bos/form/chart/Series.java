// Stand-in for the kd.bos platform's chart Series: a named list of values.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
	private final String name;
	protected final List<Object> data = new ArrayList<>();
	private final Map<String, Object> props = new LinkedHashMap<>();

	public Series(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Object> getData() {
		return data;
	}

	public void setPropValue(String key, Object value) {
		props.put(key, value);
	}

	public void setLabel(Label label) {
		props.put("label", label);
	}

	public void setColor(String color) {
		props.put("color", color);
	}

	@Override
	public String toString() {
		return name + data;
	}
}
