// Stand-in for the kd.bos platform's DynamicProperty: a field's name, caption and owner.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private String name;
	private LocaleString displayName;
	private DynamicObjectType parent;

	public DynamicProperty() {
	}

	public DynamicProperty(String name, String caption, DynamicObjectType parent) {
		this.name = name;
		this.displayName = new LocaleString(caption);
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public DynamicObjectType getParent() {
		return parent;
	}

	public void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return name;
	}
}
