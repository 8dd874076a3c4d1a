// Stand-in for the kd.bos platform's FormDataModel: the model of a form shown by the console host.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
	public FormDataModel(String formId) {
		super(formId);
	}
}
