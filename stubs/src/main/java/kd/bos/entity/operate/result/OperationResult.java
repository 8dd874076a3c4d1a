// Stand-in for the kd.bos platform's OperationResult: success, the rows it went through, and its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> errors = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public void addError(String message) {
		success = false;
		errors.add(() -> message);
	}
}
