// Stand-in for the product core's GroupCategory: the licence groups of connections.
package kd.isc.iscb.platform.core.license.n;

public enum GroupCategory {
	MQ_SERVER, BIZ_WEBAPI, BIZ_DEDICATED, BIZ_OTHER
}
