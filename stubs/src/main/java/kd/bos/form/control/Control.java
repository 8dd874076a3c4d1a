// Stand-in for the kd.bos platform's Control: a control of a form; what changes on it is shown to the user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.Journal;

public class Control {
	protected String key;
	protected IFormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public void addClickListener(ClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	/** The user clicks the control: its click listeners are told. */
	public void click() {
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			l.click(new EventObject(this));
		}
	}

	public void setVisible(Boolean visible) {
		show("visible=" + visible);
	}

	public void setEnable(Boolean enable) {
		show("enabled=" + enable);
	}

	/** Shows the user a change of this control. */
	protected void show(String change) {
		Journal.add("control", key + ": " + change);
	}
}
