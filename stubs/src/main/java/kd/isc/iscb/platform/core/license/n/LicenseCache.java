// Stand-in for the product core's LicenseCache: the tenant's licence, read once and kept until refreshed.
package kd.isc.iscb.platform.core.license.n;

public class LicenseCache {
	private static TenantInfo tenant;

	public static synchronized TenantInfo getTenant() {
		return tenant == null ? refreshTenant() : tenant;
	}

	public static synchronized TenantInfo refreshTenant() {
		tenant = new TenantInfo();
		return tenant;
	}
}
