// Stand-in for the kd.bos platform's Search: a search box; the user enters text.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	private final List<SearchEnterListener> listeners = new ArrayList<>();
	private String searchKey;

	public void addEnterListener(SearchEnterListener listener) {
		listeners.add(listener);
	}

	public String getSearchKey() {
		return searchKey;
	}

	/** The user enters text: the listeners are told. */
	public void search(String text) {
		searchKey = text;
		for (SearchEnterListener l : new ArrayList<>(listeners)) {
			l.search(new SearchEnterEvent(this, text));
		}
	}
}
