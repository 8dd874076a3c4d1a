// Stand-in for the product core's IscWhiteListState: the licence state of a resource on the white list.
package kd.isc.iscb.platform.core.license;

public enum IscWhiteListState {
	NORMAL, EXPIRED
}
