// Stand-in for the kd.bos platform's SetFilterEvent: a list about to read its rows; listeners add filters.
package kd.bos.list.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
	private final List<QFilter> qFilters;

	public SetFilterEvent(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}
}
