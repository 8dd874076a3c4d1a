// Stand-in for the kd.bos platform's chart Axis: its name and categories.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
	private final String name;
	private final List<String> categories;
	private final Map<String, Object> props = new LinkedHashMap<>();

	public Axis(String name, List<String> categories) {
		this.name = name;
		this.categories = categories;
	}

	public String getName() {
		return name;
	}

	public List<String> getCategories() {
		return categories;
	}

	public void setPropValue(String key, Object value) {
		props.put(key, value);
	}

	@Override
	public String toString() {
		return name + (categories == null ? "" : categories.toString());
	}
}
