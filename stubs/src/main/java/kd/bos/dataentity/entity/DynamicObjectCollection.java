// Stand-in for the kd.bos platform's DynamicObjectCollection: the rows of an entry, or a query's result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType type;
	private transient DynamicObject parent;

	public DynamicObjectCollection() {
		this(new DynamicObjectType("entry"), null);
	}

	public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject getParent() {
		return parent;
	}

	void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	/** A row added knows its entry: its "seq" is its place in it (from 1) unless it holds one. */
	@Override
	public boolean add(DynamicObject row) {
		row.owner = this;
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		row.owner = this;
		super.add(index, row);
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}
}
