// Stand-in for the product core's TaskManager: runs a task in-process, at once; one task per id at a time. A task that fails is shown (kind "task") instead of being lost in a server log.
package kd.isc.iscb.platform.core.task;

import java.util.HashSet;
import java.util.Set;

import kd.bos.host.Journal;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class TaskManager {
	private static final Set<String> RUNNING = new HashSet<>();

	public static void submit(Task task) {
		run(task.getId(), task);
	}

	public static boolean exists(String id) {
		synchronized (RUNNING) {
			return RUNNING.contains(id);
		}
	}

	static void run(String id, Runnable task) {
		synchronized (RUNNING) {
			if (!RUNNING.add(id)) {
				throw new IscBizException("任务(" + id + ")正在执行。");
			}
		}
		try {
			task.run();
		} catch (RuntimeException e) {
			Journal.add("task", id + ": F " + StringUtil.getCascadeMessage(e));
		} finally {
			synchronized (RUNNING) {
				RUNNING.remove(id);
			}
		}
	}
}
