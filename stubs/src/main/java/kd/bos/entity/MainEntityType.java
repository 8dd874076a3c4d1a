// Stand-in for the kd.bos platform's MainEntityType: the type of a bill or base-data entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	public MainEntityType(String name) {
		super(name);
	}

	/** The entity's fields by name, as the metadata names them. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (String f : fieldNames()) {
			fields.put(f, getProperty(f));
		}
		return fields;
	}
}
