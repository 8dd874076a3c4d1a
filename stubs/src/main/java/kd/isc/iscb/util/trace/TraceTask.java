// Stand-in for the product core's TraceTask: work run under a trace: override run() (no result) or invoke().
package kd.isc.iscb.util.trace;

public abstract class TraceTask {
	/** The work, when it has no result. */
	public void run() {
		throw new UnsupportedOperationException("TraceTask overrides neither run() nor invoke()");
	}

	/** The work and its result; by default run() and null. */
	public Object invoke() {
		run();
		return null;
	}
}
