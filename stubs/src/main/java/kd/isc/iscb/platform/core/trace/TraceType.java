// Stand-in for the product core's TraceType: the kinds of task a business trace records (task_type of
// isc_biz_trace), each with its label and the entity of its task rows.
package kd.isc.iscb.platform.core.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public enum TraceType {
	/** A new batch of a data copy trigger (a task stage). */
	NEW_DCB("数据集成分批任务", "isc_data_copy_taskstage"),
	/** A released service flow (its tasks start at the flow's nodes, by their tags). */
	SF_FLOW("服务流程", "isc_service_flow_r"),
	/** A process instance of a service flow. */
	SF_PROC("服务流程实例", "isc_sf_proc_inst");

	private final String label;
	private final String entity;

	TraceType(String label, String entity) {
		this.label = label;
		this.entity = entity;
	}

	private static TraceType of(String type) {
		for (TraceType t : values()) {
			if (t.name().equals(type)) {
				return t;
			}
		}
		return null;
	}

	/** The label of a kind; an unknown kind is shown as it is. */
	public static String getLabel(String type) {
		TraceType t = of(type);
		return t == null ? type : t.label;
	}

	/** The entity whose row the task was; null when the kind has none. */
	public static String getEntity(String type, String number) {
		TraceType t = of(type);
		return t == null ? null : t.entity;
	}

	/** An elapsed time in milliseconds, as a person reads it. */
	public static String getTime(int millis) {
		if (millis < 1000) {
			return millis + "毫秒";
		}
		if (millis < 60_000) {
			return String.format("%.3f秒", millis / 1000.0);
		}
		int seconds = millis / 1000;
		return seconds / 3600 > 0 ? String.format("%d小时%d分%d秒", seconds / 3600, seconds / 60 % 60, seconds % 60)
				: String.format("%d分%d秒", seconds / 60, seconds % 60);
	}

	/** What the task's row says now (number, name, state), and the tag the trace was opened at. */
	public static Map<String, Object> getExtInfo(String type, String number, long defId, String tag) {
		Map<String, Object> info = new LinkedHashMap<>();
		String entity = getEntity(type, number);
		DynamicObject row = entity == null ? null : BusinessDataServiceHelper.loadSingle(defId, entity);
		if (entity != null && row == null) {
			info.put("数据", "已删除");
		} else if (row != null) {
			for (String field : new String[] { "number", "name", "state" }) {
				if (row.get(field) != null) {
					info.put(field, row.get(field));
				}
			}
		}
		if (tag != null) {
			info.put("tag", tag);
		}
		return info;
	}
}
