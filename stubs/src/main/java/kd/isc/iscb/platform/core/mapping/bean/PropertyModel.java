// Stand-in for the product core's PropertyModel: one property of an integration object (a prop_entryentity row of isc_metadata_schema), with its full name and label under the entries above it.
package kd.isc.iscb.platform.core.mapping.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class PropertyModel {
	private final DynamicObject prop;
	private final String metaType;
	private final String fullname;
	private final String detailedLabel;
	private final Long metaId;

	/** metaId: the object an entry property holds its rows in (null for other properties). */
	public PropertyModel(DynamicObject prop, String metaType, String namePrefix, String labelPrefix, Long metaId) {
		this.prop = prop;
		this.metaType = metaType;
		this.fullname = namePrefix + getName();
		this.detailedLabel = labelPrefix + getLabel();
		this.metaId = metaId;
	}

	public String getName() {
		return prop.getString("prop_name");
	}

	public String getLabel() {
		String label = prop.getString("prop_label");
		return label == null ? getName() : label;
	}

	public String getDataType() {
		return prop.getString("data_type");
	}

	public String getFullname() {
		return fullname;
	}

	public String getDetailedLabel() {
		return detailedLabel;
	}

	public String getDetailedDesc() {
		return detailedLabel + " - " + getDataType();
	}

	/** The type (ENTITY, TABLE ...) of the object the property belongs to. */
	public String getMetaType() {
		return metaType;
	}

	public Long getMetaId() {
		return metaId;
	}

	public boolean isPrimaryKey() {
		return prop.getBoolean("is_primary_key");
	}

	public boolean isEntry() {
		return "ENTRIES".equals(getDataType());
	}

	public boolean isAttachmentField() {
		String schema = prop.getString("data_schema");
		return "ATTACHMENT".equalsIgnoreCase(getDataType()) || "bos_attachment".equals(schema) || "bd_attachment".equals(schema)
				|| "$FILE_LIST".equals(schema);
	}
}
