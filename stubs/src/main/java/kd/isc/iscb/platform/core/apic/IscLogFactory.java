// Stand-in for the product core's IscLogFactory: where API logs are kept, set by ISC_LOG_STORAGE ("es": the search
// log, entity isc_es_log_item; else the log bills isc_apic_log).
package kd.isc.iscb.platform.core.apic;

import kd.bos.util.SystemProperties;

public class IscLogFactory {
	public static boolean shouldSaveToEs() {
		return "es".equalsIgnoreCase(String.valueOf(SystemProperties.getWithEnv("ISC_LOG_STORAGE")).trim());
	}
}
