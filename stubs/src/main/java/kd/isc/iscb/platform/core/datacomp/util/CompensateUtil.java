// Stand-in for the product core's CompensateUtil: compensates the rows that a data comparison found missing or
// different in the target. Each row is read by its primary key from the source table of the comparison's data
// copy (isc_data_copy: source/target schema, data source/target, mapping_entries), mapped, and written into the
// target table (updated by its candidate keys, else inserted) over JDBC; the comparison's detail rows
// (isc_data_comp_exe_det, kept in t_isc_data_comp_exe_det too) get the outcome (compensate_state S/F, compensate_msg).
package kd.isc.iscb.platform.core.datacomp.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class CompensateUtil {
	private static final String DETAIL = "isc_data_comp_exe_det";
	private static final String EXECUTION = "isc_data_comp_exe";

	/** The primary key property of the data copy's source schema. */
	public static String getPrimaryKey(DynamicObject dataCopy) {
		DynamicObject source = ref(dataCopy, "source_schema", "isc_metadata_schema");
		for (DynamicObject p : source.getDynamicObjectCollection("prop_entryentity")) {
			if (p.getBoolean("is_primary_key")) {
				return p.getString("prop_name");
			}
		}
		throw new IscBizException("集成对象(" + source.getString("number") + ")没有主键。");
	}

	/** Compensates the source rows of the given primary keys; returns how many were compensated. */
	public static int executeDataCompst(String executionId, String primaryKey, List<Object> srcPks, DynamicObject dataCopy) {
		int success = 0;
		for (DynamicObject detail : details(executionId)) {
			if (srcPks.contains(detail.getString("src_pk")) || srcPks.contains(detail.get("src_pk"))) {
				success += compensate(dataCopy, primaryKey, detail) ? 1 : 0;
			}
		}
		return success;
	}

	/** Keeps the error of a compensation on its execution (error_msg). */
	public static void saveErrorLog(Exception error, Object executionId) {
		DynamicObject exe = BusinessDataServiceHelper.loadSingle(executionId, EXECUTION);
		if (exe != null) {
			exe.set("error_msg", StringUtil.trim(StringUtil.getCascadeMessage(error), 2000));
			SaveServiceHelper.save(new DynamicObject[] { exe });
		}
	}

	/** Compensates every row of the execution not yet compensated, reporting the progress after each row. */
	public static void execute(Long dataCompId, Object executionId, IProgressRefresher refresher) {
		try {
			DynamicObject exe = BusinessDataServiceHelper.loadSingle(executionId, EXECUTION);
			if (exe == null) {
				throw new IscBizException("数据对比执行记录(" + executionId + ")不存在。");
			}
			DynamicObject dataCopy = dataCopy(DataCompSchema.get(dataCompId));
			String primaryKey = getPrimaryKey(dataCopy);
			List<DynamicObject> todo = new ArrayList<>();
			for (DynamicObject detail : details(D.s(executionId))) {
				String state = detail.getString("compensate_state");
				if (!StringUtil.isEmpty(state) && !"S".equals(state)) {
					todo.add(detail);
				}
			}
			int success = 0;
			int failed = 0;
			for (int i = 0; i < todo.size(); i++) {
				if (compensate(dataCopy, primaryKey, todo.get(i))) {
					success++;
				} else {
					failed++;
				}
				refresher.refresh((i + 1) * 100 / todo.size(), todo.size(), success, failed, "R");
			}
			exe.set("execute_count", D.l(exe.get("execute_count")) + success);
			SaveServiceHelper.save(new DynamicObject[] { exe });
			refresher.refresh(100, todo.size(), success, failed, failed == 0 ? "S" : "F");
		} catch (RuntimeException e) {
			saveErrorLog(e, executionId);
			refresher.refresh(0, 0, 0, 0, "F");
			throw e;
		}
	}

	/** The data copy that the comparison compares: its trigger's, else its own. */
	private static DynamicObject dataCopy(DynamicObject comp) {
		Object trigger = comp.get("trigger");
		if (trigger != null && D.l(trigger) != 0L) {
			return ref(ref(comp, "trigger", "isc_data_copy_trigger"), "data_copy", "isc_data_copy");
		}
		return ref(comp, "data_copy", "isc_data_copy");
	}

	private static List<DynamicObject> details(String executionId) {
		DynamicObject[] rows = BusinessDataServiceHelper.load(DETAIL, "id,data_comp_exe,src_pk,compensate_state",
				new QFilter[] { new QFilter("data_comp_exe", "=", D.l(executionId)) });
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject row : rows) {
			list.add(BusinessDataServiceHelper.loadSingle(row.getPkValue(), DETAIL));
		}
		return list;
	}

	private static boolean compensate(DynamicObject dataCopy, String primaryKey, DynamicObject detail) {
		boolean done;
		try {
			copyRow(dataCopy, primaryKey, detail.get("src_pk"));
			detail.set("compensate_state", "S");
			detail.set("compensate_msg", null);
			done = true;
		} catch (RuntimeException | SQLException e) {
			detail.set("compensate_state", "F");
			detail.set("compensate_msg", StringUtil.trim(StringUtil.getCascadeMessage(e), 2000));
			done = false;
		}
		SaveServiceHelper.save(new DynamicObject[] { detail });
		try (Connection cn = TX.getConnection("ISCB", false);
				PreparedStatement ps = cn.prepareStatement("UPDATE t_isc_data_comp_exe_det SET fcompensate_state = ? WHERE fid = ?")) {
			ps.setString(1, detail.getString("compensate_state"));
			ps.setObject(2, detail.getPkValue());
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
		return done;
	}

	private static void copyRow(DynamicObject dataCopy, String primaryKey, Object srcPk) throws SQLException {
		String srcTable = table(ref(dataCopy, "source_schema", "isc_metadata_schema"));
		String tarTable = table(ref(dataCopy, "target_schema", "isc_metadata_schema"));
		Map<String, Object> row;
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link(dataCopy, "data_source"))) {
			row = read(cn.getConnection(), srcTable, primaryKey, srcPk);
		}
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		List<Object> keyValues = new ArrayList<>();
		String pkTarget = null;
		for (DynamicObject m : dataCopy.getDynamicObjectCollection("mapping_entries")) {
			String src = D.s(m.get("mapping_src_column"));
			String tar = D.s(m.get("mapping_tar_column"));
			if (src == null || tar == null) {
				continue;
			}
			if (!row.containsKey(src)) {
				throw new IscBizException("源表" + srcTable + "没有字段" + src + "。");
			}
			columns.add(tar);
			values.add(row.get(src));
			if (m.getBoolean("candidate_key")) {
				keys.add(tar);
				keyValues.add(row.get(src));
			}
			if (src.equalsIgnoreCase(primaryKey)) {
				pkTarget = tar;
			}
		}
		if (keys.isEmpty() && pkTarget != null) {
			keys.add(pkTarget);
			keyValues.add(row.get(primaryKey));
		}
		if (columns.isEmpty() || keys.isEmpty()) {
			throw new IscBizException("数据集成方案(" + dataCopy.getString("number") + ")没有字段映射或目标候选键。");
		}
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link(dataCopy, "data_target"))) {
			write(cn.getConnection(), tarTable, columns, values, keys, keyValues);
		}
	}

	private static Map<String, Object> read(Connection cn, String table, String primaryKey, Object pk) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement("SELECT * FROM " + table + " WHERE " + primaryKey + " = ?")) {
			ps.setObject(1, pk);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IscBizException("源表" + table + "中没有主键为" + pk + "的数据。");
				}
				ResultSetMetaData md = rs.getMetaData();
				Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				return row;
			}
		}
	}

	private static void write(Connection cn, String table, List<String> columns, List<Object> values, List<String> keys,
			List<Object> keyValues) throws SQLException {
		StringBuilder update = new StringBuilder("UPDATE ").append(table).append(" SET ");
		update.append(String.join(" = ?, ", columns)).append(" = ? WHERE ").append(String.join(" = ? AND ", keys)).append(" = ?");
		List<Object> params = new ArrayList<>(values);
		params.addAll(keyValues);
		if (execute(cn, update.toString(), params) == 0) {
			String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
			execute(cn, "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")", values);
		}
	}

	private static int execute(Connection cn, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			return ps.executeUpdate();
		}
	}

	private static String table(DynamicObject schema) {
		String table = D.s(schema.get("full_name"));
		if (table == null) {
			throw new IscBizException("集成对象(" + schema.getString("number") + ")没有表名(full_name)。");
		}
		return table;
	}

	private static long link(DynamicObject dataCopy, String field) {
		DynamicObject source = ref(dataCopy, field, "isc_data_source");
		long link = D.l(source.get("dblink"));
		if (link == 0L) {
			throw new IscBizException("数据源(" + source.getString("number") + ")未配置数据库连接。");
		}
		return link;
	}

	/** The row a reference field names, whether the field holds the row or its id. */
	private static DynamicObject ref(DynamicObject row, String field, String entity) {
		Object v = row.get(field);
		DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v
				: D.l(v) == 0L ? null : BusinessDataServiceHelper.loadSingle(D.l(v), entity);
		if (ref == null) {
			throw new IscBizException(row.getDataEntityType().getName() + "(" + row.getString("number") + ")没有" + field + "。");
		}
		return ref;
	}
}
