// Stand-in for the product core's TraceStack: records business traces. trace() opens a trace for a caller;
// run() records one task in it (isc_biz_trace in the store and t_iscb_biz_trace_tree in the ISCB database,
// same id): its kind, number, row, the task before it, state and elapsed time. A task is a TraceTask: run() for a
// trace, invoke() for a recorded task.
package kd.isc.iscb.platform.core.trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class TraceStack {
	private static final class Trace {
		final long id = IDService.get().genLongId();
		final Caller caller;
		final Deque<Long> tasks = new ArrayDeque<>();

		Trace(Caller caller) {
			this.caller = caller;
		}
	}

	private static final ThreadLocal<Trace> CURRENT = new ThreadLocal<>();

	/** Tracing is on unless the system property ISC_TRACE_ENABLE is false. */
	public static boolean isTraceEnabled() {
		return !"false".equalsIgnoreCase(System.getProperty("ISC_TRACE_ENABLE", "true").trim());
	}

	/** Runs the task in a trace of the caller (the trace already open, if any). */
	public static void trace(Caller caller, TraceTask task) {
		if (CURRENT.get() != null) {
			task.run();
			return;
		}
		CURRENT.set(new Trace(caller));
		try {
			task.run();
		} finally {
			CURRENT.remove();
		}
	}

	/** Runs the task and records it as a task of the kind on the row; returns what the task returns. */
	public static Object run(TraceType type, DynamicObject row, TraceTask task) {
		Trace trace = CURRENT.get();
		if (!isTraceEnabled() || trace == null) {
			return task.invoke();
		}
		DynamicObject item = BusinessDataServiceHelper.newDynamicObject("isc_biz_trace");
		long id = IDService.get().genLongId();
		item.set("id", id);
		item.set("trace_id", trace.id);
		item.set("prior_id", trace.tasks.isEmpty() ? 0L : trace.tasks.peek());
		item.set("caller", trace.caller.name());
		item.set("task_type", type.name());
		item.set("task_number", row.getString("number"));
		item.set("task_def", row.getPkValue());
		item.set("start_time", new Timestamp(System.currentTimeMillis()));
		trace.tasks.push(id);
		String state = "F";
		String message = null;
		try {
			Object result = task.invoke();
			state = "S";
			return result;
		} catch (RuntimeException e) {
			message = StringUtil.getCascadeMessage(e);
			throw e;
		} finally {
			trace.tasks.pop();
			item.set("state", state);
			item.set("message", message);
			item.set("elapsed_time", (int) (System.currentTimeMillis() - ((Timestamp) item.get("start_time")).getTime()));
			SaveServiceHelper.save(new DynamicObject[] { item });
			insert(item);
		}
	}

	private static void insert(DynamicObject item) {
		String sql = "INSERT INTO t_iscb_biz_trace_tree (fid, ftrace_id, fprior_id, fcaller, ftask_type, ftask_number,"
				+ " ftask_def_id, fstate, fstart_time, felapsed_time, fmessage) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
		Object[] values = { item.getPkValue(), item.get("trace_id"), item.get("prior_id"), item.get("caller"),
				item.get("task_type"), item.get("task_number"), item.getLong("task_def"), item.get("state"),
				item.get("start_time"), item.get("elapsed_time"), item.get("message") };
		try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IscBizException("保存业务追溯失败：" + e.getMessage(), e);
		}
	}
}
