// Stand-in for the product core's SolutionResourceUpdateJob: writes the local contents of a compared bill (see
// SolutionResourceCompareJob) into the solution's package: rows INSERT / UPDATE are written, DELETE removed, IGNORE
// left; the package's tables and the resources of isc_solution_center_m then agree; the bill goes back to READY.
package kd.isc.iscb.platform.core.solution;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class SolutionResourceUpdateJob extends Job {
	private final String title;
	private final Map<String, Object> param;

	public SolutionResourceUpdateJob(String title, String json) {
		this.title = title;
		this.param = Json.toObject(json);
	}

	@Override
	public String getOwnerId() {
		return "solution_update_" + param.get("id");
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void run(JobInfo info) throws SQLException {
		DynamicObject bill = SolutionResourceCompareJob.bill(param.get("id"));
		if (!"COMPARED".equals(bill.getString("progress"))) {
			throw new IscBizException("只有对比完成状态下才支持更新，当前状态：" + bill.getString("progress"));
		}
		long solutionId = param.get("solution_id") != null ? D.l(param.get("solution_id")) : D.l(bill.get("solution_id"));
		int updated = 0;
		DynamicObject full = BusinessDataServiceHelper.loadSingle(solutionId, SolutionUtil.FULL);
		try (Connection cn = TX.getConnection("ISCB", false)) {
			for (String side : SolutionUtil.SIDES) {
				String table = "t_isc_solution_" + side.charAt(0) + "r";
				for (DynamicObject e : bill.getDynamicObjectCollection(side + "_resources")) {
					String op = e.getString(side + "_importing_operation");
					if (!"INSERT".equals(op) && !"UPDATE".equals(op) && !"DELETE".equals(op)) {
						continue;
					}
					String type = SolutionUtil.typeId(e.get(side + "_res_type"));
					String pk = e.getString(side + "_res_pk");
					try (PreparedStatement del = cn.prepareStatement("DELETE FROM " + table + " WHERE fid = ? AND ftype = ? AND fres_pk = ?")) {
						del.setLong(1, solutionId);
						del.setString(2, type);
						del.setString(3, pk);
						del.executeUpdate();
					}
					if (!"DELETE".equals(op)) {
						try (PreparedStatement ins = cn.prepareStatement("INSERT INTO " + table
								+ "(fid, fentryid, ftype, fres_pk, fname, fnumber, fcontent_tag) VALUES(?,?,?,?,?,?,?)")) {
							ins.setLong(1, solutionId);
							ins.setLong(2, IDService.get().genLongId());
							ins.setString(3, type);
							ins.setString(4, pk);
							ins.setString(5, e.getString(side + "_res_name"));
							ins.setString(6, e.getString(side + "_res_number"));
							ins.setString(7, e.getString(side + "_res_content_tag"));
							ins.executeUpdate();
						}
					}
					updated++;
				}
				if (full != null) {
					mirror(full, side, SolutionResourceCompareJob.read(cn, side, solutionId));
				}
			}
		}
		if (full != null) {
			SaveServiceHelper.save(new DynamicObject[] { full });
		}
		bill.set("progress", "READY");
		SaveServiceHelper.save(new DynamicObject[] { bill });
		info.setProgress(100, "已更新方案资源 " + updated + " 项。");
	}

	/** The solution's resources of one side as the package now holds them; unchanged ones keep their time. */
	private static void mirror(DynamicObject full, String side, Map<String, Map<String, Object>> pkg) {
		DynamicObjectCollection entries = full.getDynamicObjectCollection(side + "_resources");
		Map<String, DynamicObject> before = new HashMap<>();
		for (DynamicObject e : entries) {
			before.put(SolutionUtil.typeId(e.get(side + "_res_type")) + "#" + e.getString(side + "_res_pk"), e);
		}
		entries.clear();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (Map.Entry<String, Map<String, Object>> p : pkg.entrySet()) {
			DynamicObject old = before.get(p.getKey());
			DynamicObject e = entries.addNew();
			String content = (String) p.getValue().get("content");
			e.set(side + "_res_type", p.getValue().get("type"));
			e.set(side + "_res_pk", p.getValue().get("pk"));
			e.set(side + "_res_name", p.getValue().get("name"));
			e.set(side + "_res_number", p.getValue().get("number"));
			e.set(side + "_res_content_tag", content);
			boolean same = old != null && content != null && content.equals(old.getString(side + "_res_content_tag"));
			e.set(side + "_res_time", same ? old.get(side + "_res_time") : now);
		}
	}
}
