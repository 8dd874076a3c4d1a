// Stand-in for the product core's MetaType: the types of integration objects (the "type" of isc_metadata_schema).
package kd.isc.iscb.util.connector.server;

public enum MetaType {
	ENTITY, TABLE, VIEW, QUERY, SERVICE, STRUCT, ENUM, ELEMENT, EVT_RSC
}
