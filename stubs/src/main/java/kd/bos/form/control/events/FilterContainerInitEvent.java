// Stand-in for the kd.bos platform's FilterContainerInitEvent: a filter panel about to show its columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<FilterColumn> commonFilterColumns;
	private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

	public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
		super(source);
		this.commonFilterColumns = commonFilterColumns;
	}

	public List<FilterColumn> getCommonFilterColumns() {
		return commonFilterColumns;
	}

	public List<FilterColumn> getSchemeFilterColumns() {
		return schemeFilterColumns;
	}

	public void addFilterColumn(CommonFilterColumn column) {
		commonFilterColumns.add(column);
	}

	public FilterColumn getFilterColumn(String fieldName) {
		for (FilterColumn c : commonFilterColumns) {
			if (fieldName.equals(c.getFieldName())) {
				return c;
			}
		}
		return null;
	}
}
