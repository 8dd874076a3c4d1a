// Stand-in for the product core's UpdateCloudSolutionJob: downloads solutions from the cloud resource centre (the API
// given, through PublicResourceUtil) over the local ones of the same ids.
package kd.isc.iscb.platform.core.solution;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.except.IscBizException;

public class UpdateCloudSolutionJob extends Job {
	private final String title;
	private final String api;

	public UpdateCloudSolutionJob(String title, String api) {
		this.title = title;
		this.api = api;
	}

	@Override
	public String getOwnerId() {
		return api;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void run(JobInfo info) {
		List<Map<String, Object>> solutions = PublicResourceUtil.queryListByGet(api, Collections.emptyMap());
		if (solutions.isEmpty()) {
			throw new IscBizException("解决方案在云端不存在或已下架。");
		}
		int n = 0;
		for (Map<String, Object> s : solutions) {
			SolutionResourceUtil.removeUnnecessaryFields(s);
			SolutionUtil.saveSolution(s);
			info.setProgress(++n * 99 / solutions.size(), "已下载方案 " + n + "/" + solutions.size());
		}
	}
}
