// Stand-in for the product core's UpdateCloudCnTypeJob: downloads the connection types of the cloud resource centre
// (GET kapi/v2/kdec/iscb/isc_connection_type/query_cloud_cn_type, through PublicResourceUtil) over the local
// isc_connection_type rows of the same numbers.
package kd.isc.iscb.platform.core.solution;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class UpdateCloudCnTypeJob extends Job {
	private static final String API = "kapi/v2/kdec/iscb/isc_connection_type/query_cloud_cn_type";

	private final String title;
	private final String ownerId;

	public UpdateCloudCnTypeJob(String title, String ownerId) {
		this.title = title;
		this.ownerId = ownerId;
	}

	@Override
	public String getOwnerId() {
		return ownerId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void run(JobInfo info) {
		List<Map<String, Object>> types = PublicResourceUtil.queryListByGet(API, Collections.emptyMap());
		int n = 0;
		for (Map<String, Object> type : types) {
			String number = D.s(type.get("number"));
			if (number == null) {
				throw new IscBizException("云端连接类型缺少编码：" + type);
			}
			DynamicObject local = BusinessDataServiceHelper.loadSingle("isc_connection_type", "id",
					new QFilter[] { new QFilter("number", "=", number) });
			if (local != null) {
				type.put("id", local.getPkValue());
			}
			FileResourceUtil.save("isc_connection_type", type);
			info.setProgress(++n * 99 / types.size(), "已更新连接类型 " + n + "/" + types.size());
		}
		info.setProgress(99, "已更新连接类型 " + n + " 个。");
	}
}
