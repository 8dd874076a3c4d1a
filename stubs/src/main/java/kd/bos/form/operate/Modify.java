// Stand-in for the kd.bos platform's Modify: the modify operation.
package kd.bos.form.operate;

public class Modify extends AbstractOperate {
	private kd.bos.entity.datamodel.ListSelectedRow listFocusRow;

	/** The focused row of the list the operation runs in. */
	public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
		return listFocusRow;
	}

	public void setListFocusRow(kd.bos.entity.datamodel.ListSelectedRow listFocusRow) {
		this.listFocusRow = listFocusRow;
	}
}
