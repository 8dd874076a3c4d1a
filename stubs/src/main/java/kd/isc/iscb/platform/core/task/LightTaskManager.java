// Stand-in for the product core's LightTaskManager: runs a light task in-process, at once, as the task manager does.
package kd.isc.iscb.platform.core.task;

public class LightTaskManager {
	public static void submit(LightTask task) {
		TaskManager.run(task.getId(), task);
	}
}
