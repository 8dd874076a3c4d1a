// Stand-in for the kd.bos platform's ListShowParameter: the list of an entity, with filters and selection.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private boolean multiSelect = true;
	private boolean lookUp;
	private Object[] selectedRows = new Object[0];
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public ListShowParameter() {
		setFormId("bos_list");
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public Object[] getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(Object[] selectedRows) {
		this.selectedRows = selectedRows;
	}

	public void setSelectedRow(Object pk) {
		this.selectedRows = pk == null ? new Object[0] : new Object[] { pk };
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
