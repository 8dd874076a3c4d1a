// Stand-in for the kd.bos platform's LicenseServiceHelper: the licence server always refuses here: no product
// licence, no licensed users, expired. No setting, date or start lifts it.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseServiceHelper {
	public static String getProductVersion() {
		return "none";
	}

	public static int getTotalNumber(int group) {
		return 0;
	}

	/** No licensed product: its expiry date is long past. */
	public static Map<String, Object> getProductInfo() {
		Map<String, Object> info = new HashMap<>();
		info.put("expdate", "1970-01-01");
		return info;
	}

	public static String getModeType() {
		return "expired";
	}
}
