// Stand-in for the product core's SolutionResourceCompareJob: compares the resources of a solution's package
// (tables t_isc_solution_mr / t_isc_solution_rr of the solution) with the local resources in the store, on the compare
// bill (entity isc_solution_compare: progress, solution_id, entries main_resources / ref_resources). Each row gets the
// local content and its operation: INSERT (not in the package), UPDATE (changed), IGNORE (same), DELETE (gone here).
package kd.isc.iscb.platform.core.solution;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class SolutionResourceCompareJob extends Job {
	/** The compare bill's entity (its form is served by the module's ResourceCompareFormPlugin). */
	static final String BILL = "isc_solution_compare";

	private final String title;
	private final Map<String, Object> param;

	public SolutionResourceCompareJob(String title, String json) {
		this.title = title;
		this.param = Json.toObject(json);
	}

	@Override
	public String getOwnerId() {
		return "solution_compare_" + param.get("id");
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void run(JobInfo info) throws SQLException {
		DynamicObject bill = bill(param.get("id"));
		String progress = bill.getString("progress");
		if (!"READY".equals(progress) && !"COMPARING".equals(progress)) {
			throw new IscBizException("只有暂存状态下才支持对比，当前状态：" + progress);
		}
		long solutionId = D.l(bill.get("solution_id"));
		int changed = 0;
		try (Connection cn = TX.getConnection("ISCB", true)) {
			for (String side : SolutionUtil.SIDES) {
				changed += compare(bill, side, read(cn, side, solutionId));
				info.setProgress(45, "已对比" + side);
			}
		}
		bill.set("progress", "COMPARED");
		SaveServiceHelper.save(new DynamicObject[] { bill });
		info.setProgress(100, "对比完成，有差异的资源 " + changed + " 项。");
	}

	static DynamicObject bill(Object id) {
		DynamicObject bill = id == null ? null : BusinessDataServiceHelper.loadSingle(id, BILL);
		if (bill == null) {
			throw new IscBizException("资源对比单(" + id + ")不存在。");
		}
		return bill;
	}

	/** The package's resources of one side, by "type#pk": {type, pk, name, number, content}. */
	static Map<String, Map<String, Object>> read(Connection cn, String side, long solutionId) throws SQLException {
		Map<String, Map<String, Object>> map = new LinkedHashMap<>();
		try (PreparedStatement ps = cn.prepareStatement("SELECT ftype, fres_pk, fname, fnumber, fcontent_tag FROM t_isc_solution_"
				+ side.charAt(0) + "r WHERE fid = ? ORDER BY fentryid")) {
			ps.setLong(1, solutionId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> r = new LinkedHashMap<>();
					r.put("type", rs.getString(1));
					r.put("pk", rs.getString(2));
					r.put("name", rs.getString(3));
					r.put("number", rs.getString(4));
					r.put("content", rs.getString(5));
					map.put(rs.getString(1) + "#" + rs.getString(2), r);
				}
			}
		}
		return map;
	}

	private static int compare(DynamicObject bill, String side, Map<String, Map<String, Object>> pkg) {
		DynamicObjectCollection entries = bill.getDynamicObjectCollection(side + "_resources");
		Set<String> seen = new HashSet<>();
		int changed = 0;
		for (DynamicObject e : new ArrayList<>(entries)) {
			String type = SolutionUtil.typeId(e.get(side + "_res_type"));
			String pk = e.getString(side + "_res_pk");
			seen.add(type + "#" + pk);
			String op = mark(e, side, type, pk, pkg.get(type + "#" + pk));
			if (op == null) {
				entries.remove(e);
			} else if (!"IGNORE".equals(op)) {
				changed++;
			}
		}
		for (Map.Entry<String, Map<String, Object>> p : pkg.entrySet()) {
			if (seen.contains(p.getKey())) {
				continue;
			}
			DynamicObject e = entries.addNew();
			e.set(side + "_res_type", p.getValue().get("type"));
			e.set(side + "_res_pk", p.getValue().get("pk"));
			e.set(side + "_res_name", p.getValue().get("name"));
			e.set(side + "_res_number", p.getValue().get("number"));
			if (!"IGNORE".equals(mark(e, side, (String) p.getValue().get("type"), (String) p.getValue().get("pk"), p.getValue()))) {
				changed++;
			}
		}
		return changed;
	}

	/** Sets the row's local content and operation; null when the resource is neither here nor in the package. */
	private static String mark(DynamicObject e, String side, String type, String pk, Map<String, Object> old) {
		DynamicObject local = type == null || pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, type);
		String op;
		if (local == null) {
			op = old == null ? null : "DELETE";
			e.set(side + "_res_content_tag", null);
		} else {
			Map<String, Object> content = FileResourceUtil.toMap(local);
			content.put("$id", pk);
			content.put("$entityname", type);
			String tag = Json.toString(content);
			e.set(side + "_res_content_tag", tag);
			e.set(side + "_res_name", local.getString("name"));
			e.set(side + "_res_number", local.getString("number"));
			op = old == null ? "INSERT" : Objects.equals(Json.toObject((String) old.get("content")), Json.toObject(tag)) ? "IGNORE" : "UPDATE";
		}
		e.set(side + "_importing_operation", op);
		return op;
	}
}
