// Stand-in for the kd.bos platform's FilterColumn: a field of a filter panel, with default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
	private String fieldName;
	private List<Object> defaultValues = new ArrayList<>();

	public FilterColumn() {
	}

	public FilterColumn(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public List<Object> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(List<Object> defaultValues) {
		this.defaultValues = defaultValues;
	}

	@Override
	public String toString() {
		return fieldName + (defaultValues.isEmpty() ? "" : "=" + defaultValues);
	}
}
