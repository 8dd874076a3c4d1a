// Stand-in for the product core's CronJobUtil: whether the product's own scheduler starts the timed jobs
// (system property ISC_SCHEDULE_ENABLE; on unless set to false).
package kd.isc.iscb.platform.core.startjob;

public class CronJobUtil {
	public static boolean isIscScheduleEnable() {
		return !"false".equalsIgnoreCase(System.getProperty("ISC_SCHEDULE_ENABLE", "true").trim());
	}
}
