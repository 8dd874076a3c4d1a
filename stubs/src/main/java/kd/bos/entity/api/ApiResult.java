// Stand-in for the kd.bos platform's ApiResult: the answer of a web API (success, error code, message, data).
package kd.bos.entity.api;

public class ApiResult {
	private boolean success;
	private String errorCode;
	private String message;
	private Object data;

	public static ApiResult success(Object data) {
		ApiResult r = new ApiResult();
		r.success = true;
		r.errorCode = "0";
		r.data = data;
		return r;
	}

	public static ApiResult fail(String message) {
		ApiResult r = new ApiResult();
		r.errorCode = "500";
		r.message = message;
		return r;
	}

	public boolean getStatus() {
		return success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}
