// Stand-in for the kd.bos platform's ListRowClickEvent: a row of a list clicked.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final kd.bos.entity.datamodel.ListSelectedRow currentListSelectedRow;
	private final kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection;

	public ListRowClickEvent(Object source, kd.bos.entity.datamodel.ListSelectedRow currentListSelectedRow, kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection) {
		super(source);
		this.currentListSelectedRow = currentListSelectedRow;
		this.listSelectedRowCollection = listSelectedRowCollection;
	}

	public kd.bos.entity.datamodel.ListSelectedRow getCurrentListSelectedRow() {
		return currentListSelectedRow;
	}

	public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}
}
