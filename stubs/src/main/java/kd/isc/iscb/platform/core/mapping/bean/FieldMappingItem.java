// Stand-in for the product core's FieldMappingItem: a target property, the source property mapped to it (or none), how similar they are, and for two entries the mapping of their own properties.
package kd.isc.iscb.platform.core.mapping.bean;

import java.util.List;

public class FieldMappingItem {
	private final PropertyModel tarProp;
	private final PropertyModel srcProp;
	private final Double similar;
	private List<FieldMappingItem> childMappingItems;

	public FieldMappingItem(PropertyModel tarProp, PropertyModel srcProp, Double similar) {
		this.tarProp = tarProp;
		this.srcProp = srcProp;
		this.similar = similar;
	}

	public PropertyModel getTarProp() {
		return tarProp;
	}

	public PropertyModel getSrcProp() {
		return srcProp;
	}

	/** The similarity (0 to 1) of the two properties; null when no source property is mapped. */
	public Double getSimilar() {
		return similar;
	}

	public List<FieldMappingItem> getChildMappingItems() {
		return childMappingItems;
	}

	public void setChildMappingItems(List<FieldMappingItem> childMappingItems) {
		this.childMappingItems = childMappingItems;
	}
}
