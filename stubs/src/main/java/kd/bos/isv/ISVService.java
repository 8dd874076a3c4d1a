// Stand-in for the kd.bos platform's ISVService: the developer of this environment (setting ISC_ISV, else "kingdee").
package kd.bos.isv;

import kd.bos.util.SystemProperties;

public class ISVService {
	public static ISVInfo getISVInfo() {
		String name = SystemProperties.getWithEnv("ISC_ISV");
		return new ISVInfo(name != null ? name : "kingdee");
	}
}
