// Stand-in for the product core's EventBindingUtil: the kinds of event triggers, and the SQL that removes events from a connected system's event queue (T_ISCB_CON_EVT_QUE, keyed by fid).
package kd.isc.iscb.util.connector;

import java.sql.Types;
import java.util.List;

import kd.isc.iscb.util.except.IscBizException;

public final class EventBindingUtil {
	private EventBindingUtil() {
	}

	/** The kinds of triggers an event is queued for; each also known by the one-letter code the module uses. */
	public enum TriggerType {
		DataCopyTrigger("D"), EntityEventTrigger("E"), ServiceFlowTrigger("S"), APITrigger("A"), ServiceFlowEventWaiting(null),
		DataFlowTrigger(null);

		private final String code;

		TriggerType(String code) {
			this.code = code;
		}

		/** The type by its name or code; an unknown one is an error. */
		public static TriggerType get(String type) {
			for (TriggerType t : values()) {
				if (t.name().equalsIgnoreCase(type) || t.code != null && t.code.equalsIgnoreCase(type)) {
					return t;
				}
			}
			throw new IscBizException("不识别的触发类型：" + type);
		}
	}

	/** "delete from T_ISCB_CON_EVT_QUE where fid in (?, ...)", its values and types added to the lists given. */
	public static String generateRemoveLogSQL(List<Object> eventIds, List<Object> values, List<Integer> types) {
		if (eventIds == null || eventIds.isEmpty()) {
			throw new IscBizException("没有要删除的事件。");
		}
		StringBuilder sql = new StringBuilder("delete from T_ISCB_CON_EVT_QUE where fid in (");
		for (int i = 0; i < eventIds.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
			values.add(eventIds.get(i) == null ? null : eventIds.get(i).toString());
			types.add(Types.VARCHAR);
		}
		return sql.append(')').toString();
	}
}
