// Stand-in for the kd.bos platform's BeforeF7SelectEvent: a selector about to open for a field.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final FormShowParameter formShowParameter;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
		super(source);
		this.formShowParameter = formShowParameter;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
