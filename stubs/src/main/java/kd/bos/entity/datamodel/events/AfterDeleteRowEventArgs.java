// Stand-in for the kd.bos platform's AfterDeleteRowEventArgs: rows of an entry deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {
	private final EntryProp entryProp;
	private final int[] rowIndexs;

	public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
		this.entryProp = entryProp;
		this.rowIndexs = rowIndexs;
	}

	public EntryProp getEntryProp() {
		return entryProp;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}
}
