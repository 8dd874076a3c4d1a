// Stand-in for the product core's LightTask: a short background task of the light task manager, known by its id.
package kd.isc.iscb.platform.core.task;

public abstract class LightTask implements Runnable {
	public abstract String getId();
}
