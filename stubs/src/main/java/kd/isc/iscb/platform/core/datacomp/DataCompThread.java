// Stand-in for the product core's DataCompThread: the job that runs one data comparison execution.
package kd.isc.iscb.platform.core.datacomp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.except.IscBizException;

public class DataCompThread extends Job {
	private final long executionId;

	public DataCompThread(long executionId) {
		this.executionId = executionId;
	}

	@Override
	public String getOwnerId() {
		return String.valueOf(executionId);
	}

	@Override
	public String getTitle() {
		return "数据对比(" + executionId + ")";
	}

	@Override
	public void run(JobInfo info) {
		DynamicObject exe = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe");
		if (exe == null) {
			throw new IscBizException("数据对比执行记录(" + executionId + ")不存在。");
		}
		exe.set("state", "C");
		SaveServiceHelper.save(new DynamicObject[] { exe });
	}
}
