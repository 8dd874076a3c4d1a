// Stand-in for the product core's IscBizException: a business error shown to the user.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}
}
