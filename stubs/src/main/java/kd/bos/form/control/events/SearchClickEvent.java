// Stand-in for the kd.bos platform's SearchClickEvent: the user searched with a filter panel's values.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final FilterParameter filterParameter = new FilterParameter();
	private final Map<String, Object> values;

	/** The values the user chose, by field; each field becomes a condition "field = value". */
	public SearchClickEvent(Object source, Map<String, Object> values) {
		super(source);
		this.values = values;
		for (Map.Entry<String, Object> e : values.entrySet()) {
			filterParameter.getSelectFields().add(e.getKey());
			filterParameter.getQFilters().add(new QFilter(e.getKey(), "=", e.getValue()));
		}
	}

	public FilterParameter getFilterParameter() {
		return filterParameter;
	}

	public QFilter getQFilter(String field) {
		return values.containsKey(field) ? new QFilter(field, "=", values.get(field)) : null;
	}
}
