// Part of the stand-in for the product core's log jobs: what the log clearing form asks for ({range, params,
// isAllState}: a date to clear before, or a from-to range of dates; the kinds of log; all states or successful
// ones only), and the logs of the store that it selects.
package kd.isc.iscb.platform.core.log.job;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.log.LogEnum;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

abstract class LogJob extends Job {
	private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
	final String params;
	private final String title;
	final IPageCache cache;

	LogJob(String params, String title, IPageCache cache) {
		this.params = params;
		this.title = title;
		this.cache = cache;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/** Counts or deletes the selected logs of one kind. */
	abstract long handle(LogEnum kind, List<Object> ids);

	@Override
	public void run(JobInfo info) {
		Map<String, Object> map = Json.toObject(params);
		List<LogEnum> kinds = new ArrayList<>();
		Object selected = map.get("params");
		if (selected instanceof Map) {
			for (Object v : ((Map<?, ?>) selected).values()) {
				kinds.add(LogEnum.valueOf(D.s(v)));
			}
		}
		Timestamp[] range = range(map.get("range"));
		boolean allStates = D.x(map.get("isAllState"));
		for (int i = 0; i < kinds.size(); i++) {
			LogEnum kind = kinds.get(i);
			List<QFilter> filters = new ArrayList<>();
			if (range != null) {
				if (range[0] != null) {
					filters.add(new QFilter(kind.getTimeField(), ">=", range[0]));
				}
				filters.add(new QFilter(kind.getTimeField(), "<", range[1]));
			}
			if (!allStates && kind.getSuccessState() != null) {
				filters.add(new QFilter("state", "=", kind.getSuccessState()));
			}
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys(kind.getEntity(), filters.toArray(new QFilter[0]), null, -1);
			long count = handle(kind, ids);
			cache.put(kind.getMasterTable(), String.valueOf(count));
			info.setProgress((i + 1) * 100 / kinds.size(), kind.getMasterTable() + ": " + count);
		}
	}

	/** One date: the logs before it; two dates: the logs from the first day to the end of the second. */
	private static Timestamp[] range(Object value) {
		if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
			return null;
		}
		List<?> dates = (List<?>) value;
		if (dates.size() == 1) {
			return new Timestamp[] { null, D.t(dates.get(0)) };
		}
		return new Timestamp[] { D.t(dates.get(0)), new Timestamp(D.t(dates.get(1)).getTime() + ONE_DAY) };
	}
}
