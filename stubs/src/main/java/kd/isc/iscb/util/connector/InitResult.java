// Stand-in for the product core's InitResult: the outcome of checking or setting up one item of an environment.
package kd.isc.iscb.util.connector;

public class InitResult {
	private final InitStatus status;
	private final String errorStack;

	public InitResult(InitStatus status, String errorStack) {
		this.status = status;
		this.errorStack = errorStack;
	}

	public InitStatus getStatus() {
		return status;
	}

	/** The error's stack when the item failed, else null. */
	public String getErrorStack() {
		return errorStack;
	}
}
