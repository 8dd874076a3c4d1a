// Stand-in for the kd.bos platform's ShowFormHelper: the parameter of an entity's list, as a selector.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style) {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(entity);
		p.setMultiSelect(multiSelect);
		p.setLookUp(true);
		p.getOpenStyle().setShowType(ShowType.Modal);
		return p;
	}

	public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
		return createShowListForm(entity, multiSelect, 0);
	}
}
