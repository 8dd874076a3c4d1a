// Stand-in for the kd.bos platform's AfterF7SelectEvent: rows chosen in a selector.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection;

	public AfterF7SelectEvent(Object source, kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection) {
		super(source);
		this.listSelectedRowCollection = listSelectedRowCollection;
	}

	public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}
}
