// Stand-in for the kd.bos platform's ListSelectedRowCollection: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
	private static final long serialVersionUID = 1L;

	/** The rows chosen in a list (this collection itself, as a selector returns it). */
	public ListSelectedRowCollection getBillListSelectedRowCollection() {
		return this;
	}

	public Object[] getPrimaryKeyValues() {
		return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
	}
}
