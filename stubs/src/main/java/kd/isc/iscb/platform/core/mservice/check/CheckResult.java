// Stand-in for the product core's CheckResult: whether a micro-service factory may be registered, and why not.
package kd.isc.iscb.platform.core.mservice.check;

public class CheckResult {
	private final String errorMsg;

	CheckResult(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isValid() {
		return errorMsg == null;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
