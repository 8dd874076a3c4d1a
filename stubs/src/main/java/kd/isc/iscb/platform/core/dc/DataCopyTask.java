// Stand-in for the product core's DataCopyTask: creates the executions (isc_data_copy_execution) of a data copy trigger and runs them at once.
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * The copy itself is done for a source and a target object of type TABLE or VIEW over JDBC: the source rows (filtered
 * by the "$filter_items" param, cut by "$offset"/"$limit") are mapped by the schema's field mappings (source field or
 * fixed value, value conversion rule) and written to the target, updating the row with the same candidate keys; other
 * object types need the product's connectors and fail the execution.
 */
public class DataCopyTask {
	private static final String EXECUTION = "isc_data_copy_execution";

	public enum InitType {
		MANUAL
	}

	/** A new execution of the trigger, created (C); null while another of the same trigger is created or running. */
	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, InitType type) {
		QFilter busy = new QFilter("data_copy_trigger", "=", trigger.getPkValue()).and("state", "in", new String[] { "C", "R" });
		if (QueryServiceHelper.exists(EXECUTION, new QFilter[] { busy })) {
			return null;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
		exe.set("number", generateExecutionNumber(trigger));
		exe.set("data_copy_trigger", trigger);
		exe.set("data_copy", MetaTable.ref(trigger, "data_copy", "isc_data_copy"));
		exe.set("state", "C");
		exe.set("init_type", type.name());
		exe.set("params", params == null ? null : Json.toString(params));
		exe.set("creator", RequestContext.get().getUserId());
		exe.set("createtime", now);
		exe.set("modifytime", now);
		Object id = SaveServiceHelper.save(new DynamicObject[] { exe })[0];
		return BusinessDataServiceHelper.loadSingle(id, EXECUTION);
	}

	/** As the other create, by the trigger's id; an error while another execution of it is running. */
	public static DynamicObject create(long triggerId, Map<String, Object> params) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
		if (trigger == null) {
			throw new IscBizException("启动方案(" + triggerId + ")不存在。");
		}
		DynamicObject exe = create(trigger, params, InitType.MANUAL);
		if (exe == null) {
			throw new IscBizException("本启动方案正在执行，必须结束后才能再次执行！");
		}
		return exe;
	}

	public static String generateExecutionNumber(DynamicObject trigger) {
		return trigger.getString("number") + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/** The parameter rows of a form (its params_entryentity) for the trigger's parameters: the value given in the
	 * params under the parameter's name, else the trigger's own value. */
	public static DynamicObjectCollection createParams(DynamicObject trigger, DynamicObject entity, Map<String, Object> params) {
		DynamicObjectCollection rows = entity.getDynamicObjectCollection("params_entryentity");
		rows.clear();
		if (trigger == null) {
			return rows;
		}
		for (DynamicObject p : trigger.getDynamicObjectCollection("params_entryentity")) {
			String name = p.getString("params_name");
			DynamicObject row = rows.addNew();
			row.set("params_name", name);
			row.set("params_data_type", p.get("params_data_type"));
			row.set("params_remark", p.get("params_remark"));
			Object given = params == null ? null : params.get(name);
			row.set("params_value", given != null ? D.s(given) : p.get("params_value"));
		}
		return rows;
	}

	/** Runs the execution: running (R), then done (S), partly done (P) or failed (F), with its counts and log. */
	public static void start(DynamicObject execution) {
		if (execution == null) {
			throw new IscBizException("执行记录不存在。");
		}
		DynamicObject exe = BusinessDataServiceHelper.loadSingle(execution.getPkValue(), EXECUTION);
		exe.set("state", "R");
		exe.set("start_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { exe });
		long[] counts = { 0, 0 };
		List<String> errors = new ArrayList<>();
		try {
			DynamicObject trigger = MetaTable.ref(exe, "data_copy_trigger", "isc_data_copy_trigger");
			DynamicObject schema = MetaTable.ref(exe, "data_copy", "isc_data_copy");
			if (schema == null) {
				schema = MetaTable.ref(trigger, "data_copy", "isc_data_copy");
			}
			if (schema == null) {
				throw new IscBizException("执行记录没有集成方案。");
			}
			String params = D.s(exe.get("params"));
			copy(schema, params == null ? new LinkedHashMap<>() : Json.toObject(params), counts, errors);
		} catch (RuntimeException e) {
			errors.add(0, StringUtil.getCascadeMessage(e));
		}
		exe = BusinessDataServiceHelper.loadSingle(execution.getPkValue(), EXECUTION);
		if ("X".equals(exe.getString("state"))) {
			return;
		}
		exe.set("total_count", counts[0] + counts[1]);
		exe.set("success_count", counts[0]);
		exe.set("failed_count", counts[1]);
		exe.set("state", errors.isEmpty() ? "S" : counts[0] > 0 ? "P" : "F");
		exe.set("log", errors.isEmpty() ? null : StringUtil.trim(StringUtil.join(errors, "\n"), 2000));
		exe.set("end_time", new Timestamp(System.currentTimeMillis()));
		exe.set("modifytime", exe.get("end_time"));
		SaveServiceHelper.save(new DynamicObject[] { exe });
	}

	private static void copy(DynamicObject schema, Map<String, Object> params, long[] counts, List<String> errors) {
		MetaTable src = MetaTable.of(MetaTable.ref(schema, "source_schema", "isc_metadata_schema"));
		MetaTable tar = MetaTable.of(MetaTable.ref(schema, "target_schema", "isc_metadata_schema"));
		List<DynamicObject> mappings = new ArrayList<>();
		Set<String> columns = new LinkedHashSet<>();
		List<String> keys = new ArrayList<>();
		for (DynamicObject m : schema.getDynamicObjectCollection("mapping_entries")) {
			String t = D.s(m.get("mapping_tar_column"));
			String s = D.s(m.get("mapping_src_column"));
			if (t == null || t.indexOf('.') >= 0 || s != null && s.indexOf('.') >= 0) {
				continue;
			}
			mappings.add(m);
			if (s != null) {
				columns.add(MetaTable.name(s));
			}
			if (m.getBoolean("candidate_key")) {
				keys.add(MetaTable.name(t));
			}
		}
		if (mappings.isEmpty() || columns.isEmpty()) {
			throw new IscBizException("集成方案(" + schema.getString("number") + ")没有可执行的字段映射。");
		}
		List<Object> args = new ArrayList<>();
		String where = where(params.get("$filter_items"), args);
		List<Map<String, Object>> rows;
		try (ConnectionWrapper cn = src.connect()) {
			rows = src.select(cn, columns, where, args, D.l(params.get("$offset")), D.l(params.get("$limit")));
		}
		try (ConnectionWrapper cn = tar.connect()) {
			for (Map<String, Object> row : rows) {
				try {
					Map<String, Object> out = new LinkedHashMap<>();
					for (DynamicObject m : mappings) {
						String s = D.s(m.get("mapping_src_column"));
						Object v = s == null ? m.get("fixed_value") : row.get(s);
						long rule = D.l(m.get("value_conver_rule"));
						out.put(m.getString("mapping_tar_column"), rule == 0 ? v : ValueConversionRuleFactory.test(rule, D.s(v)));
					}
					tar.save(cn, out, keys);
					counts[0]++;
				} catch (RuntimeException e) {
					counts[1]++;
					errors.add(row + ": " + StringUtil.getCascadeMessage(e));
				}
			}
		}
	}

	/** The SQL condition of filter items ((, column, =|in|<>|>|<|>=|<=|like, value, ), and|or). */
	@SuppressWarnings("unchecked")
	private static String where(Object items, List<Object> args) {
		if (!(items instanceof Collection) || ((Collection<?>) items).isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : (Collection<?>) items) {
			Map<String, Object> item = (Map<String, Object>) o;
			String link = D.s(item.get("filter_link"));
			if (sb.length() > 0) {
				sb.append("OR".equalsIgnoreCase(link) ? " OR " : " AND ");
			}
			String cp = D.s(item.get("filter_compare"));
			cp = cp == null ? "=" : cp.trim().toLowerCase();
			if (!cp.matches("=|<>|!=|>|<|>=|<=|in|like")) {
				throw new IscBizException("不支持的比较符：" + cp);
			}
			sb.append(D.s(item.get("filter_left_bracket")) == null ? "" : "(");
			sb.append(MetaTable.name(D.s(item.get("filter_column")))).append(' ');
			Object value = item.get("filter_value");
			if ("in".equals(cp)) {
				String text = D.s(value);
				List<Object> values = text != null && text.startsWith("[") ? Json.toObject(text) : StringUtil.isEmpty(text)
						? new ArrayList<>() : new ArrayList<>(List.of((Object[]) StringUtil.split(text, ',')));
				if (values.isEmpty()) {
					throw new IscBizException("过滤值不能为空：" + item.get("filter_column"));
				}
				sb.append("IN (").append("?, ".repeat(values.size() - 1)).append("?)");
				args.addAll(values);
			} else {
				sb.append(cp).append(" ?");
				args.add(value);
			}
			sb.append(D.s(item.get("filter_right_bracket")) == null ? "" : ")");
		}
		return sb.toString();
	}
}
