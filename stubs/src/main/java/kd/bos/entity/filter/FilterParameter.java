// Stand-in for the kd.bos platform's FilterParameter: the filters of a list or of a filter panel's search.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
	private final List<QFilter> qFilters = new ArrayList<>();
	private final List<String> selectFields = new ArrayList<>();
	private QFilter filter;

	public FilterParameter() {
	}

	public FilterParameter(QFilter filter) {
		this.filter = filter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public List<String> getSelectFields() {
		return selectFields;
	}
}
