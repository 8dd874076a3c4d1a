// Stand-in for the kd.bos platform's FilterContainerInitArgs: a list's filter panel about to show its columns.
package kd.bos.form.events;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
	private final FilterContainerInitEvent filterContainerInitEvent;

	public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
		this.filterContainerInitEvent = filterContainerInitEvent;
	}

	public FilterContainerInitEvent getFilterContainerInitEvent() {
		return filterContainerInitEvent;
	}
}
