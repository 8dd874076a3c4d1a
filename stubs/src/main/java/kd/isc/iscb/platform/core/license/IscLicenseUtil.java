// Stand-in for the product core's IscLicenseUtil: the licence checks of connections, message servers and resources,
// read off the tenant's licence (LicenseCache), which always refuses here: no licence, nothing left, expired.
package kd.isc.iscb.platform.core.license;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;

public class IscLicenseUtil {
	public static void refreshCache() {
		LicenseCache.refreshTenant();
	}

	public static TenantInfo getTenantLicenseInfo() {
		return LicenseCache.getTenant();
	}

	/** Whether the connection (a system link or an outside connection) holds a licence number. */
	public static boolean hasLicense(long connectionId) {
		AccountInfo account = LicenseCache.getTenant().getCurrentAccount();
		for (GroupInfo group : account.getGroups().values()) {
			if (licensed(group.getConnections().get(connectionId))) {
				return true;
			}
		}
		return false;
	}

	public static boolean mqHasLicense(long id) {
		return licensed(LicenseCache.getTenant().getCurrentAccount().getMqConnection(id));
	}

	public static boolean hasUnusedLicenseCount() {
		TenantInfo tenant = LicenseCache.getTenant();
		return !tenant.isExpired() && tenant.getUnusedLicenseCount() > 0;
	}

	/** A resource (such as a service flow) runs under the licence in force, if it is on the white list or counts are left. */
	public static boolean resHasLicense(String entity, long id) {
		TenantInfo tenant = LicenseCache.getTenant();
		if (tenant.isExpired()) {
			return false;
		}
		return tenant.getUnusedLicenseCount() > 0 || QueryServiceHelper.exists("isc_white_list",
				new QFilter[] { new QFilter("type", "=", entity).and("spk", "=", id) });
	}

	private static boolean licensed(ConnectionInfo cn) {
		return cn != null && cn.getLicenseSN() > 0 && !LicenseCache.getTenant().isExpired();
	}
}
