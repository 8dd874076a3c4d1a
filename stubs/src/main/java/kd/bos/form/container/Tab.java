// Stand-in for the kd.bos platform's Tab: tab pages; the user selects one.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
	private final List<TabSelectListener> listeners = new ArrayList<>();
	private String current;

	public void addTabSelectListener(TabSelectListener listener) {
		listeners.add(listener);
	}

	public void activeTab(String tabKey) {
		current = tabKey;
		show("active " + tabKey);
	}

	public String getCurrentTab() {
		return current;
	}

	/** The user selects a tab page: the listeners are told. */
	public void select(String tabKey) {
		current = tabKey;
		for (TabSelectListener l : new ArrayList<>(listeners)) {
			l.tabSelected(new TabSelectEvent(this, tabKey));
		}
	}
}
