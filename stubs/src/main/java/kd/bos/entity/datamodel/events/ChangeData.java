// Stand-in for the kd.bos platform's ChangeData: one changed value, its row and its old and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
	private final DynamicObject dataEntity;
	private final int rowIndex;
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
		this.rowIndex = rowIndex;
		this.dataEntity = dataEntity;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getParentRowIndex() {
		return -1;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
