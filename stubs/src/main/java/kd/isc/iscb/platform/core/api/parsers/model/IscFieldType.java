// Stand-in for the product core's field types of API parameters (the data types of the inputs/outputs entries).
package kd.isc.iscb.platform.core.api.parsers.model;

public enum IscFieldType {
	STRING, INTEGER, LONG, DECIMAL, BOOLEAN, DATE, DATETIME, STRUCT;

	public String getTypeName() {
		return name();
	}
}
