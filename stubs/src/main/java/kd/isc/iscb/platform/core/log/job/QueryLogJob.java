// Stand-in for the product core's QueryLogJob: counts the logs that the log clearing form selects, one count per
// kind of log in the form's page cache (under the kind's master table).
package kd.isc.iscb.platform.core.log.job;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.isc.iscb.platform.core.log.LogEnum;

public class QueryLogJob extends LogJob {
	public QueryLogJob(String params, String title, IPageCache cache) {
		super(params, title, cache);
	}

	/** One query of logs at a time. */
	@Override
	public String getOwnerId() {
		return "isc_clear_log_query";
	}

	@Override
	long handle(LogEnum kind, List<Object> ids) {
		return ids.size();
	}
}
