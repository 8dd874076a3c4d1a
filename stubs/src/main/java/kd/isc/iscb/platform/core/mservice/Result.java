// Stand-in for the product core's mservice Result: the outcome of registering the micro-services of a factory.
package kd.isc.iscb.platform.core.mservice;

public class Result {
	private final int total;
	private final int successCount;
	private final int ignoreCount;
	private final Throwable error;

	Result(int total, int successCount, int ignoreCount, Throwable error) {
		this.total = total;
		this.successCount = successCount;
		this.ignoreCount = ignoreCount;
		this.error = error;
	}

	public boolean isSuccess() {
		return error == null;
	}

	public int getTotal() {
		return total;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getIgnoreCount() {
		return ignoreCount;
	}

	public Throwable getError() {
		return error;
	}
}
