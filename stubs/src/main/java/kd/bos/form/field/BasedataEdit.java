// Stand-in for the kd.bos platform's BasedataEdit: a reference field, chosen in a selector (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
	private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
	private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeListeners.add(listener);
	}

	public void addAfterF7SelectListener(AfterF7SelectListener listener) {
		afterListeners.add(listener);
	}

	public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
		viewDetailListeners.add(listener);
	}

	/** The user asks to see the referenced row: the listeners may cancel; else the platform shows it. */
	public BeforeF7ViewDetailEvent viewDetail(Object pk) {
		BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, pk);
		for (BeforeF7ViewDetailListener l : new ArrayList<>(viewDetailListeners)) {
			l.beforeF7ViewDetail(e);
		}
		return e;
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return beforeListeners;
	}

	public List<AfterF7SelectListener> getAfterF7SelectListeners() {
		return afterListeners;
	}

	/** The user opens the selector: the listeners may change its parameter or cancel it. */
	public BeforeF7SelectEvent beforeF7Select(BeforeF7SelectEvent e) {
		for (BeforeF7SelectListener l : new ArrayList<>(beforeListeners)) {
			l.beforeF7Select(e);
		}
		return e;
	}
}
