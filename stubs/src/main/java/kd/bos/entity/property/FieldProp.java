// Stand-in for the kd.bos platform's FieldProp: a field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {
	private boolean mustInput;
	private Object defaultValue;

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
