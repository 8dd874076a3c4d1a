// Stand-in for the kd.bos platform's BeforeF7SelectEvent: a selector about to open for a field.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final FormShowParameter formShowParameter;
	private final IDataEntityProperty property;
	private final int row;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, IDataEntityProperty property, int row) {
		super(source);
		this.formShowParameter = formShowParameter;
		this.property = property;
		this.row = row;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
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
