// Stand-in for the product core's Job: a background task of the product, run by the job engine.
package kd.isc.iscb.platform.core.job;

public abstract class Job {
	/** The owner the job works for: one job per owner runs at a time. */
	public abstract String getOwnerId();

	public abstract String getTitle();

	/** Does the job's work; progress and errors go to its info. */
	public abstract void run(JobInfo info) throws Exception;
}
