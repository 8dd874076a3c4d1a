// Stand-in for the kd.bos platform's DynamicObjectType: an entity's name, display name, reference
// fields and entries, read from the forms' metadata (metadata/forms.json); any other field is a plain value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
	private final String name;
	private String displayName;
	private final Map<String, String> refs = new LinkedHashMap<>();
	private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
	private final Map<String, String> captions = new LinkedHashMap<>();
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
		this.displayName = name;
	}

	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(displayName);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getRefEntity(String field) {
		return refs.get(field);
	}

	public Map<String, String> getRefs() {
		return refs;
	}

	public boolean isEntry(String field) {
		return entries.containsKey(field);
	}

	public Map<String, DynamicObjectType> getEntries() {
		return entries;
	}

	public DynamicObjectType getEntryType(String entry) {
		return entries.computeIfAbsent(entry, DynamicObjectType::new);
	}

	public Map<String, String> getCaptions() {
		return captions;
	}

	public DynamicProperty getProperty(String field) {
		return properties.computeIfAbsent(field,
				f -> new DynamicProperty(f, captions.getOrDefault(f, f), this));
	}

	public Map<String, DynamicProperty> getProperties() {
		for (String f : captions.keySet()) {
			getProperty(f);
		}
		return Collections.unmodifiableMap(properties);
	}
}
