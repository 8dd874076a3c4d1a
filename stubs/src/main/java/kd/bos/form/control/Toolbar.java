// Stand-in for the kd.bos platform's Toolbar: its items' clicks go to its item-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
	private final List<ItemClickListener> listeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void itemClick(String itemKey) {
		for (ItemClickListener l : new ArrayList<>(listeners)) {
			l.itemClick(new ItemClickEvent(this, itemKey, itemKey));
		}
	}
}
