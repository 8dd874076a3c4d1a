// Stand-in for the product core's DataCompTask: creates an execution (isc_data_comp_exe) of a data comparison,
// unless one of the same comparison is still running; numbers it and fills its parameters and data scope from
// the comparison (isc_data_comp: params_entryentity, data_scope) and the values given.
package kd.isc.iscb.platform.core.datacomp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class DataCompTask {
	private static final String EXECUTION = "isc_data_comp_exe";

	public enum InitType {
		MANUAL, TIMER
	}

	public static DynamicObject create(DynamicObject dataComp, Map<String, Object> params, InitType type) {
		if (isRunning(dataComp.getPkValue())) {
			return null;
		}
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
		exe.set("number", generateExecutionNumber(dataComp));
		exe.set("data_comp", dataComp.getPkValue());
		exe.set("strategy", dataComp.get("strategy"));
		exe.set("start_time", new java.sql.Timestamp(System.currentTimeMillis()));
		exe.set("state", "R");
		exe.set("init_type", type.name());
		exe.set("params", params == null ? null : Json.toString(params));
		SaveServiceHelper.save(new DynamicObject[] { exe });
		return exe;
	}

	private static boolean isRunning(Object dataCompId) {
		QFilter running = new QFilter("data_comp", "=", dataCompId).and("state", "=", "R");
		return QueryServiceHelper.exists(EXECUTION, new QFilter[] { running });
	}

	/** The comparison's number and the sequence of this execution among the comparison's executions. */
	public static String generateExecutionNumber(DynamicObject dataComp) {
		int count = QueryServiceHelper.queryPrimaryKeys(EXECUTION, new QFilter[] { new QFilter("data_comp", "=", dataComp.getPkValue()) },
				null, -1).size();
		return String.format("%s-%04d", dataComp.getString("number"), count + 1);
	}

	/** The execution's parameters: the comparison's, each with the value given (else its own value). */
	public static DynamicObjectCollection createParams(DynamicObject dataComp, DynamicObject execution, Map<String, Object> values) {
		DynamicObjectCollection rows = execution.getDynamicObjectCollection("params_entryentity");
		rows.clear();
		for (DynamicObject p : dataComp.getDynamicObjectCollection("params_entryentity")) {
			DynamicObject row = rows.addNew();
			copy(p, row);
			String name = p.getString("param_name");
			if (values != null && values.containsKey(name)) {
				row.set("param_value", values.get(name));
			}
		}
		return rows;
	}

	/** The execution's data scope: the comparison's filters, a filter on a parameter taking that parameter's value. */
	public static DynamicObjectCollection createFilterParams(DynamicObject dataComp, DynamicObject execution, Map<String, Object> values) {
		DynamicObjectCollection rows = execution.getDynamicObjectCollection("data_scope");
		rows.clear();
		for (DynamicObject f : dataComp.getDynamicObjectCollection("data_scope")) {
			DynamicObject row = rows.addNew();
			copy(f, row);
			String var = f.getString("filter_value_var");
			if (var == null) {
				continue;
			}
			Object value = values == null ? null : values.get(var);
			if (value == null) {
				for (DynamicObject p : dataComp.getDynamicObjectCollection("params_entryentity")) {
					if (var.equals(p.getString("param_name"))) {
						value = p.get("param_value");
					}
				}
			}
			row.set("filter_value", value);
		}
		return rows;
	}

	/** Saves the execution that the parameter form filled in, as running. */
	public static DynamicObject createExecution(DynamicObject filled) {
		Object dataComp = filled.get("data_comp");
		Object dataCompId = dataComp instanceof DynamicObject ? ((DynamicObject) dataComp).getPkValue() : dataComp;
		if (isRunning(dataCompId)) {
			throw new IscBizException("该方案正在执行，必须结束后才能再次执行！");
		}
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
		copy(filled, exe);
		exe.set("data_comp", dataCompId);
		exe.set("state", "R");
		exe.set("init_type", InitType.MANUAL.name());
		SaveServiceHelper.save(new DynamicObject[] { exe });
		return exe;
	}

	/** Copies the fields and entries of a row, without its id. */
	private static void copy(DynamicObject from, DynamicObject to) {
		for (Map.Entry<String, Object> e : from.values().entrySet()) {
			if ("id".equals(e.getKey())) {
				continue;
			}
			if (e.getValue() instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = to.getDynamicObjectCollection(e.getKey());
				rows.clear();
				for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
					copy(r, rows.addNew());
				}
			} else {
				to.set(e.getKey(), e.getValue());
			}
		}
	}
}
