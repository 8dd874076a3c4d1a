// Stand-in for the product core's IProgressRefresher: where a data compensation reports its progress.
package kd.isc.iscb.platform.core.datacomp.util;

public interface IProgressRefresher {
	/** Progress in percent, rows to compensate, compensated, failed, and the state (R running, S done, F failed). */
	void refresh(int progress, int total, int success, int failed, String state);
}
