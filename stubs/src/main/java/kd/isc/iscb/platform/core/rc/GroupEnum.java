// Stand-in for the product core's GroupEnum: the groups of the health check's risk items.
package kd.isc.iscb.platform.core.rc;

public enum GroupEnum {
	connection, datacopy, apic, message, serviceflow, other
}
