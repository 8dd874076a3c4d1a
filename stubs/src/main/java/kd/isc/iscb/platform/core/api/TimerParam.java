// Stand-in for the product core's TimerParam: the schedule of a timer trigger (cron, start, end, interval).
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;

public class TimerParam {
	final String cron;
	final Timestamp start;
	final Timestamp end;
	final String interval;

	public TimerParam(String cron, Timestamp start, Timestamp end, String interval) {
		this.cron = cron;
		this.start = start;
		this.end = end;
		this.interval = interval;
	}
}
