// Stand-in for the product core's JobEngine: runs a job in-process, at once, and keeps its info.
package kd.isc.iscb.platform.core.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.isc.iscb.util.misc.StringUtil;

public class JobEngine {
	private static final Map<Long, JobInfo> JOBS = new LinkedHashMap<>();

	/** Runs the job; what it ends with (done or failed, and why) is shown to the user. */
	public static JobInfo start(Job job) {
		JobInfo info = new JobInfo(Store.newId(), job.getTitle(), job.getOwnerId());
		synchronized (JOBS) {
			JOBS.put(info.getId(), info);
		}
		try {
			job.run(info);
			info.setState("S");
			if (info.getProgress() < 100) {
				info.setProgress(100, info.getMessage());
			}
		} catch (Exception e) {
			info.setState("F");
			info.setProgress(info.getProgress(), StringUtil.getCascadeMessage(e));
		}
		Journal.add("job", info.getTitle() + ": " + info.getState() + (info.getMessage() == null ? "" : " " + info.getMessage()));
		return info;
	}

	public static JobInfo get(long id) {
		synchronized (JOBS) {
			return JOBS.get(id);
		}
	}

	/** The owner's jobs still running. */
	public static List<JobInfo> getJobsWithOwnerId(Object ownerId) {
		List<JobInfo> list = new ArrayList<>();
		synchronized (JOBS) {
			for (JobInfo info : JOBS.values()) {
				if ("R".equals(info.getState()) && String.valueOf(ownerId).equals(info.getOwnerId())) {
					list.add(info);
				}
			}
		}
		return list;
	}
}
