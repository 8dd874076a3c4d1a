// Stand-in for the product core's SystemContext: whether this is a production environment: the system property (or environment variable) ISC_PROC_ENV set to true.
package kd.isc.iscb.util.script.misc;

import kd.bos.util.SystemProperties;

public final class SystemContext {
	private SystemContext() {
	}

	public static boolean isProcEnv() {
		return Boolean.parseBoolean(SystemProperties.getWithEnv("ISC_PROC_ENV"));
	}
}
