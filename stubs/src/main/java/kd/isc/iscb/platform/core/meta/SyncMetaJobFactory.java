// Stand-in for the product core's SyncMetaJobFactory: the job that syncs a data source's integration objects (the list of its tables and views, then each TABLE or VIEW object), as SyncMetaListTask does with "all".
package kd.isc.iscb.platform.core.meta;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.except.IscBizException;

public class SyncMetaJobFactory {
	public static Job createJob(long dataSourceId, String title) {
		return new Job() {
			@Override
			public String getOwnerId() {
				return String.valueOf(dataSourceId);
			}

			@Override
			public String getTitle() {
				return title;
			}

			@Override
			public void run(JobInfo info) {
				String text = SyncMetaListTask.sync(dataSourceId, true, info::setProgress);
				if (text == null) {
					throw new IscBizException("当前数据源正在同步，请稍后再进行同步。");
				}
				info.setProgress(100, text);
			}
		};
	}
}
