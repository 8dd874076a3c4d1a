// Stand-in for the kd.bos platform's DynamicObjectType: an entity's name, display name, reference
// fields, entries, text and date fields, read from the forms' metadata (metadata/forms.json); any other field is a plain value.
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
	private final Map<String, Map<String, String>> combos = new LinkedHashMap<>();
	private final java.util.Set<String> attachments = new java.util.LinkedHashSet<>();
	private final java.util.Set<String> texts = new java.util.HashSet<>();
	private final java.util.Set<String> dates = new java.util.HashSet<>();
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

	public Map<String, Map<String, String>> getCombos() {
		return combos;
	}

	public java.util.Set<String> getAttachments() {
		return attachments;
	}

	/** The fields that hold text: combos and those the metadata gives a text edit. */
	public java.util.Set<String> getTexts() {
		return texts;
	}

	public boolean isText(String field) {
		return texts.contains(field) || combos.containsKey(field);
	}

	/** The fields that hold dates ("dates" in the metadata). */
	public java.util.Set<String> getDates() {
		return dates;
	}

	/** The property of a field, of the kind the metadata gives it: reference, entry, combo, attachment or text. */
	public DynamicProperty getProperty(String field) {
		return properties.computeIfAbsent(field, f -> {
			DynamicProperty p;
			if (refs.containsKey(f)) {
				kd.bos.entity.property.BasedataProp b = new kd.bos.entity.property.BasedataProp();
				b.setBaseEntityId(refs.get(f));
				p = b;
			} else if (entries.containsKey(f)) {
				kd.bos.entity.property.EntryProp e = new kd.bos.entity.property.EntryProp();
				e.setItemType(entries.get(f));
				p = e;
			} else if (combos.containsKey(f)) {
				kd.bos.entity.property.ComboProp c = new kd.bos.entity.property.ComboProp();
				combos.get(f).forEach((v, caption) -> c.getComboItems().add(new kd.bos.entity.ValueMapItem(v, new LocaleString(caption))));
				p = c;
			} else if (attachments.contains(f)) {
				p = new kd.bos.entity.property.AttachmentProp();
			} else {
				p = new kd.bos.entity.property.TextProp();
			}
			p.setName(f);
			p.setDisplayName(new LocaleString(captions.getOrDefault(f, f)));
			p.setParent(this);
			return p;
		});
	}

	/** The properties the metadata names: fields with captions, references, combos, attachments and entries. */
	public Map<String, DynamicProperty> getProperties() {
		for (String f : fieldNames()) {
			getProperty(f);
		}
		for (String f : entries.keySet()) {
			getProperty(f);
		}
		return Collections.unmodifiableMap(properties);
	}

	/** The fields the metadata names (not the entries). */
	public java.util.Set<String> fieldNames() {
		java.util.Set<String> names = new java.util.LinkedHashSet<>(captions.keySet());
		names.addAll(refs.keySet());
		names.addAll(combos.keySet());
		names.addAll(attachments);
		names.removeAll(entries.keySet());
		return names;
	}
}
