// Stand-in for the kd.bos platform's MetadataServiceHelper: entity types from the forms' metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entity) {
		return Meta.type(entity);
	}
}
