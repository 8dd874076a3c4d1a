// Stand-in for the kd.bos platform's FieldEdit: the control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private String fieldKey;

	public String getFieldKey() {
		return fieldKey == null ? key : fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	/** The field's property in the form's data. */
	public IDataEntityProperty getProperty() {
		return view.getModel().getProperty(getFieldKey());
	}

	public void addTips(Tips tips) {
		show("tips=" + tips);
	}

	public void hideTips() {
		show("tips hidden");
	}

	public void setMustInput(boolean mustInput) {
		show("mustInput=" + mustInput);
	}
}
