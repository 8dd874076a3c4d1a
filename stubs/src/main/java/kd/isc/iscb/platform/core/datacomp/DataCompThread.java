// Stand-in for the product core's DataCompThread: the job that runs one data comparison execution.
package kd.isc.iscb.platform.core.datacomp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Compares the source table of the comparison's data copy (isc_data_copy: source/target schema's full_name, data
 * source/target's dblink, mapping_entries) with its target table: each source row within the data scope (filters
 * column = value; a value "*" or none is no filter) is looked up in the target by the candidate keys. Missing there,
 * it counts as tar_no_exist; under the strategy CheckUpdate a found row for which the timestamp expression
 * ("src.A op tar.B") does not hold counts as tar_no_syn. Each such row gets a detail row (isc_data_comp_exe_det, kept
 * in t_isc_data_comp_exe_det too) to be compensated (compensate_state N). The execution gets its counts and ends S,
 * or F with the error.
 */
public class DataCompThread extends Job {
	private static final Pattern EXPR = Pattern.compile("\\s*src\\.(\\w+)\\s*(<=|>=|==|!=|<|>)\\s*tar\\.(\\w+)\\s*");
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
		if ("X".equals(exe.getString("state"))) {
			return;
		}
		try {
			compare(exe, DataCompSchema.get(exe.getLong("data_comp")));
			exe.set("state", "S");
		} catch (RuntimeException | SQLException e) {
			exe.set("state", "F");
			exe.set("error_msg", StringUtil.trim(StringUtil.getCascadeMessage(e), 2000));
			throw e instanceof RuntimeException ? (RuntimeException) e : new IscBizException(e.getMessage(), e);
		} finally {
			exe.set("end_time", new Timestamp(System.currentTimeMillis()));
			SaveServiceHelper.save(new DynamicObject[] { exe });
		}
	}

	private void compare(DynamicObject exe, DynamicObject comp) throws SQLException {
		DynamicObject copy = comp.getDynamicObject("data_copy");
		if (copy == null) {
			throw new IscBizException("数据对比方案(" + comp.getString("number") + ")没有集成方案。");
		}
		List<String[]> keys = new ArrayList<>();
		for (DynamicObject m : copy.getDynamicObjectCollection("mapping_entries")) {
			if (m.getBoolean("candidate_key") && D.s(m.get("mapping_src_column")) != null) {
				keys.add(new String[] { m.getString("mapping_src_column"), m.getString("mapping_tar_column") });
			}
		}
		if (keys.isEmpty()) {
			throw new IscBizException("集成方案(" + copy.getString("number") + ")没有候选键。");
		}
		Matcher expr = null;
		if ("CheckUpdate".equals(comp.getString("strategy"))) {
			expr = EXPR.matcher(D.s(comp.get("ts_expr")) == null ? "" : comp.getString("ts_expr"));
			if (!expr.matches()) {
				throw new IscBizException("不支持的判断表达式：" + comp.getString("ts_expr"));
			}
		}
		String primaryKey = CompensateUtil.getPrimaryKey(copy);
		List<Object> filterValues = new ArrayList<>();
		String where = where(exe.getDynamicObjectCollection("data_scope").isEmpty() ? comp : exe, filterValues);
		long total = 0;
		long noExist = 0;
		long noSyn = 0;
		try (ConnectionWrapper src = connect(copy, "data_source"); ConnectionWrapper tar = connect(copy, "data_target")) {
			List<Map<String, Object>> rows = query(src.getConnection(), "SELECT * FROM " + table(copy, "source_schema") + where, filterValues);
			StringBuilder byKeys = new StringBuilder("SELECT * FROM ").append(table(copy, "target_schema")).append(" WHERE ");
			for (int i = 0; i < keys.size(); i++) {
				byKeys.append(i == 0 ? "" : " AND ").append(keys.get(i)[1]).append(" = ?");
			}
			for (Map<String, Object> row : rows) {
				total++;
				List<Object> keyValues = new ArrayList<>();
				for (String[] k : keys) {
					keyValues.add(row.get(k[0]));
				}
				List<Map<String, Object>> found = query(tar.getConnection(), byKeys.toString(), keyValues);
				String result = null;
				if (found.isEmpty()) {
					result = "tar_no_exist";
					noExist++;
				} else if (expr != null && !holds(row.get(expr.group(1)), expr.group(2), found.get(0).get(expr.group(3)))) {
					result = "tar_no_syn";
					noSyn++;
				}
				if (result != null) {
					saveDetail(exe, row.get(primaryKey), result, row, found.isEmpty() ? null : found.get(0));
				}
			}
		}
		exe.set("source_count", total);
		exe.set("tar_no_exist_count", noExist);
		exe.set("tar_no_syn_count", noSyn);
		exe.set("tar_no_same_count", 0L);
		exe.set("execute_count", 0L);
	}

	/** The conditions of the data scope: the value of the parameter a row's filter_value_var names, else its filter_value. */
	private static String where(DynamicObject scoped, List<Object> values) {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject f : scoped.getDynamicObjectCollection("data_scope")) {
			Object value = f.get("filter_value");
			String var = D.s(f.get("filter_value_var"));
			if (var != null) {
				for (DynamicObject p : scoped.getDynamicObjectCollection("params_entryentity")) {
					value = var.equals(p.getString("param_name")) ? p.get("param_value") : value;
				}
			}
			if (D.s(f.get("filter_column")) != null && D.s(value) != null && !"*".equals(D.s(value).trim())) {
				sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.getString("filter_column")).append(" = ?");
				values.add(value);
			}
		}
		return sb.toString();
	}

	private static boolean holds(Object a, String op, Object b) {
		if (a == null || b == null) {
			return "==".equals(op) ? a == b : "!=".equals(op) && a != b;
		}
		int c = a instanceof Number && b instanceof Number ? new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()))
				: a instanceof java.util.Date && b instanceof java.util.Date ? Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime())
				: a.toString().compareTo(b.toString());
		switch (op) {
		case "<=":
			return c <= 0;
		case ">=":
			return c >= 0;
		case "<":
			return c < 0;
		case ">":
			return c > 0;
		case "!=":
			return c != 0;
		default:
			return c == 0;
		}
	}

	private static void saveDetail(DynamicObject exe, Object srcPk, String result, Map<String, Object> src, Map<String, Object> tar) {
		DynamicObject det = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe_det");
		det.set("data_comp_exe", exe.getPkValue());
		det.set("src_pk", D.s(srcPk));
		det.set("comp_result", result);
		det.set("src_data", Json.toString(src));
		det.set("tar_data", tar == null ? null : Json.toString(tar));
		det.set("compensate_state", "N");
		SaveServiceHelper.save(new DynamicObject[] { det });
		try (Connection cn = TX.getConnection("ISCB", true);
				PreparedStatement ps = cn.prepareStatement("INSERT INTO t_isc_data_comp_exe_det (fid, fdata_comp_exe, fsrc_pk, fcompensate_state) VALUES (?, ?, ?, 'N')")) {
			ps.setObject(1, det.getPkValue());
			ps.setObject(2, exe.getPkValue());
			ps.setString(3, D.s(srcPk));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	private static ConnectionWrapper connect(DynamicObject copy, String field) {
		DynamicObject source = copy.getDynamicObject(field);
		if (source == null || source.getDynamicObject("dblink") == null) {
			throw new IscBizException("集成方案(" + copy.getString("number") + ")的" + field + "未配置数据库连接。");
		}
		return ConnectionManager.getConnection(source.getLong("dblink"));
	}

	private static String table(DynamicObject copy, String field) {
		DynamicObject schema = copy.getDynamicObject(field);
		if (schema == null || D.s(schema.get("full_name")) == null) {
			throw new IscBizException("集成方案(" + copy.getString("number") + ")的" + field + "没有表名(full_name)。");
		}
		return schema.getString("full_name");
	}

	private static List<Map<String, Object>> query(Connection cn, String sql, List<Object> values) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i), rs.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}
}
