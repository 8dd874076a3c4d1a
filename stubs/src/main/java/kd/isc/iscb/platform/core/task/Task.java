// Stand-in for the product core's Task: a background task of the task manager, known by its id.
package kd.isc.iscb.platform.core.task;

public abstract class Task implements Runnable {
	public abstract String getId();
}
