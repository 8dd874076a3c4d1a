// Stand-in for the product core's ApiTimerTriggerUtil: puts a timer trigger (isc_call_api_by_timer) on the schedule,
// i.e. checks its cron, dates and user and records it in the table t_iscb_api_trigger, or takes it off.
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ApiTimerTriggerUtil {
	private static final String CRON_FIELD = "[0-9A-Za-z*?/,#-]+";

	public static void enableTrigger(String id, String name, String user, TimerParam param) {
		String cron = param.cron == null ? "" : param.cron.trim();
		String[] fields = cron.split("\\s+");
		if (cron.isEmpty() || fields.length < 6 || fields.length > 7) {
			throw new IscBizException("定时触发（" + name + "）的Cron表达式不合法，应有6或7段：" + cron);
		}
		for (String f : fields) {
			if (!f.matches(CRON_FIELD)) {
				throw new IscBizException("定时触发（" + name + "）的Cron表达式不合法：" + f);
			}
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Timestamp start = param.start == null ? now : param.start;
		if (param.end != null && (param.end.before(start) || param.end.before(now))) {
			throw new IscBizException("定时触发（" + name + "）的结束时间已过或早于开始时间，排程不会执行。");
		}
		String runAs = user == null ? RequestContext.get().getUserId() : D.s(TimerJobUtil.getUserIdByNumber(user));
		if (user != null && runAs == null) {
			throw new IscBizException("定时触发（" + name + "）的执行用户不存在：" + user);
		}
		disableTrigger(id);
		DB.update(DBRoute.of("ISCB"), "INSERT INTO t_iscb_api_trigger (fid, fkind, fname, fuser, fcron, fstart_time, fend_time, finterval, fcreate_time)"
				+ " VALUES (?, 'TIMER', ?, ?, ?, ?, ?, ?, ?)", new Object[] { id, name, runAs, cron, start, param.end, param.interval, now });
	}

	public static void disableTrigger(String id) {
		DB.update(DBRoute.of("ISCB"), "DELETE FROM t_iscb_api_trigger WHERE fid = ? AND fkind = 'TIMER'", new Object[] { id });
	}
}
