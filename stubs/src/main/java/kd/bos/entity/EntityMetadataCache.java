// Stand-in for the kd.bos platform's EntityMetadataCache: entity types from the forms' metadata.
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entity) {
		return Meta.type(entity);
	}
}
