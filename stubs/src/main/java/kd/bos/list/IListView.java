// Stand-in for the kd.bos platform's IListView: the view of an entity's list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
	String getBillFormId();

	ListSelectedRowCollection getSelectedRows();

	ListSelectedRow getCurrentSelectedRowInfo();

	Object getFocusRowPkId();

	void refresh();

	void clearSelection();
}
