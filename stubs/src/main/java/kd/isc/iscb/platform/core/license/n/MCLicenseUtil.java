// Stand-in for the product core's MCLicenseUtil: the product licence as the management centre reports it
// (the platform's LicenseServiceHelper: no licence, expired).
package kd.isc.iscb.platform.core.license.n;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.util.dt.D;

public class MCLicenseUtil {
	public static Map<String, Object> getProductInfo() {
		Map<String, Object> info = new HashMap<>(LicenseServiceHelper.getProductInfo());
		info.put("productVersion", LicenseServiceHelper.getProductVersion());
		info.put("licenseNum", LicenseServiceHelper.getTotalNumber(TenantInfo.LICENSE_GROUP));
		return info;
	}

	public static String getExpireDate(Map<String, Object> productInfo) {
		return D.s(productInfo.get("expdate"));
	}

	public static int getLicenseNum(Map<String, Object> productInfo) {
		return D.i(productInfo.get("licenseNum"));
	}
}
