// Stand-in for the kd.bos platform's FilterContainer: a filter panel; the user searches with values by field.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainer extends Control {
	private String billFormId;
	private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
	private final List<AfterSearchClickListener> searchListeners = new ArrayList<>();
	private final List<FilterColumn> columns = new ArrayList<>();

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setTitle(LocaleString title) {
		show("title=" + title);
	}

	public void addFilterContainerInitListener(FilterContainerInitListener listener) {
		initListeners.add(listener);
	}

	public void addAfterSearchClickListener(AfterSearchClickListener listener) {
		searchListeners.add(listener);
	}

	/** The panel shows its columns: the listeners may change them. */
	public List<FilterColumn> init() {
		FilterContainerInitEvent e = new FilterContainerInitEvent(this, columns);
		for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
			l.filterContainerInit(e);
		}
		show("columns=" + columns);
		return columns;
	}

	/** The user searches with these values: the listeners are told. */
	public void search(Map<String, Object> values) {
		SearchClickEvent e = new SearchClickEvent(this, values);
		for (AfterSearchClickListener l : new ArrayList<>(searchListeners)) {
			l.click(e);
		}
	}
}
