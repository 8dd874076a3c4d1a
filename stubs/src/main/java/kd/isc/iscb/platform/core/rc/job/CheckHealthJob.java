// Stand-in for the product core's CheckHealthJob: the health check of the items chosen (JSON map of item keys),
// run on the store's rows by rc.Util; items that need the integration server's own checks fail the job, named.
package kd.isc.iscb.platform.core.rc.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class CheckHealthJob extends Job {
	private final String items;
	private final String title;

	public CheckHealthJob(String items, String title) {
		this.items = items;
		this.title = title;
	}

	@Override
	public String getOwnerId() {
		return "ISC_HEALTH_CHECK";
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void run(JobInfo info) {
		Map<String, Object> map = Json.toObject(items);
		if (map == null || map.isEmpty()) {
			throw new IscBizException("没有选择检测项。");
		}
		List<String> unchecked = Util.check(new ArrayList<>(map.keySet()), info);
		if (!unchecked.isEmpty()) {
			throw new IscBizException("以下检测项需要集成平台服务器的检测服务，未能检测：" + String.join(", ", unchecked));
		}
	}
}
