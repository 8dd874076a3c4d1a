// Stand-in for the product core's DeleteLogJob: deletes the logs that the log clearing form selects, puts the
// count of each kind in the form's page cache, and records the clearing (t_iscb_clear_record in the ISCB
// database, and isc_clear_record in the store for its list).
package kd.isc.iscb.platform.core.log.job;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.log.LogEnum;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class DeleteLogJob extends LogJob {
	private long total;

	public DeleteLogJob(String params, String title, IPageCache cache) {
		super(params, title, cache);
	}

	/** One clearing of logs at a time. */
	@Override
	public String getOwnerId() {
		return "isc_clear_log_delete";
	}

	@Override
	long handle(LogEnum kind, List<Object> ids) {
		if (!ids.isEmpty()) {
			OperationServiceHelper.executeOperate("delete", kind.getEntity(), ids.toArray(), OperateOption.create());
		}
		total += ids.size();
		return ids.size();
	}

	@Override
	public void run(JobInfo info) {
		Timestamp start = new Timestamp(System.currentTimeMillis());
		total = 0;
		super.run(info);
		cache.put("totalNum", String.valueOf(total));
		record(start);
	}

	private void record(Timestamp start) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("isc_clear_record");
		row.set("start_time", start);
		row.set("end_time", new Timestamp(System.currentTimeMillis()));
		row.set("operator", D.l(RequestContext.get().getUserId()));
		row.set("count", total);
		row.set("params", params);
		SaveServiceHelper.save(new DynamicObject[] { row });
		String sql = "INSERT INTO t_iscb_clear_record (fid, fstart_time, fend_time, foperator_id, fcount, fparams) VALUES (?,?,?,?,?,?)";
		try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(sql)) {
			Object[] values = { row.getPkValue(), start, row.get("end_time"), row.getLong("operator"), total, params };
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IscBizException("保存清理记录失败：" + e.getMessage(), e);
		}
	}
}
