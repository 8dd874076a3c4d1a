// Stand-in for the product core's DataCopyTaskUtil: the cron of a repeat interval from a start time, and the scheduling of data copy triggers.
package kd.isc.iscb.platform.core.dc;

import java.time.Instant;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * An "auto" trigger's cron goes to the schedule table (kept here, in place of the platform's scheduler), an "event"
 * trigger is attached to its source object's events; both are shown to the user.
 */
public class DataCopyTaskUtil {
	private static final Pattern INTERVAL = Pattern.compile("(\\d+)\\s*([smhdSMHD]?)");
	private static final Map<Object, String> SCHEDULES = new LinkedHashMap<>();
	private static final Map<Object, Object> EVENTS = new LinkedHashMap<>();

	/** The time of day (local time) of a moment. */
	public static TimeSpan getTimeSpan(long millis) {
		return new TimeSpan(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalTime().toNanoOfDay() / 1_000_000L);
	}

	/** A Quartz cron that repeats every interval (a number of s, m (the default), h or d) from the time of day. */
	public static String buildCron(String interval, TimeSpan timeOfDay) {
		Matcher m = INTERVAL.matcher(interval == null ? "" : interval.trim());
		if (!m.matches() || Integer.parseInt(m.group(1)) <= 0) {
			throw new IscBizException("不支持的执行周期：" + interval);
		}
		int n = Integer.parseInt(m.group(1));
		int s = timeOfDay.getSeconds();
		int min = timeOfDay.getMinutes();
		int h = timeOfDay.getHours();
		switch (m.group(2).toLowerCase()) {
		case "s":
			return s % n + "/" + n + " * * * * ?";
		case "h":
			return s + " " + min + " " + h % n + "/" + n + " * * ?";
		case "d":
			return s + " " + min + " " + h + " 1/" + n + " * ?";
		default:
			return s + " " + min % n + "/" + n + " * * * ?";
		}
	}

	public static void createJobSchedule(DynamicObject trigger) {
		String cron = D.s(trigger.get("cron_expr"));
		if (cron == null || cron.trim().split("\\s+").length < 6 || cron.trim().split("\\s+").length > 7) {
			throw new IscBizException("启动方案(" + trigger.getString("number") + ")的Cron表达式不正确：" + cron);
		}
		synchronized (SCHEDULES) {
			SCHEDULES.put(trigger.getPkValue(), cron.trim());
		}
		Journal.add("schedule", trigger.getString("number") + ": " + cron.trim());
	}

	public static void disableJobSchedule(DynamicObject trigger) {
		synchronized (SCHEDULES) {
			if (SCHEDULES.remove(trigger.getPkValue()) != null) {
				Journal.add("schedule", trigger.getString("number") + ": -");
			}
		}
	}

	/** Attaches the trigger to the events of its schema's source object. */
	public static void attachEvents(DynamicObject trigger) {
		DynamicObject schema = MetaTable.ref(trigger, "data_copy", "isc_data_copy");
		DynamicObject source = MetaTable.ref(schema, "source_schema", "isc_metadata_schema");
		if (source == null) {
			throw new IscBizException("启动方案(" + trigger.getString("number") + ")的集成方案没有源集成对象。");
		}
		synchronized (EVENTS) {
			EVENTS.put(trigger.getPkValue(), source.getPkValue());
		}
		Journal.add("event", trigger.getString("number") + ": " + source.getString("number"));
	}

	public static void detachEvents(DynamicObject trigger) {
		synchronized (EVENTS) {
			if (EVENTS.remove(trigger.getPkValue()) != null) {
				Journal.add("event", trigger.getString("number") + ": -");
			}
		}
	}
}
