// Stand-in for the kd.bos platform's DynamicProperty: a field's name, caption and owner.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {
	private final String name;
	private final String caption;
	private final DynamicObjectType parent;

	public DynamicProperty(String name, String caption, DynamicObjectType parent) {
		this.name = name;
		this.caption = caption;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(caption);
	}

	@Override
	public DynamicObjectType getParent() {
		return parent;
	}
}
