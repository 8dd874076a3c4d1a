// Stand-in for the kd.bos platform's OrgUnitServiceHelper: the one organisation of the console host.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
	public static long getRootOrgId() {
		return 100000L;
	}
}
