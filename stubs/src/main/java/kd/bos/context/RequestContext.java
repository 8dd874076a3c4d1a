// Stand-in for the kd.bos platform's RequestContext: the one user of the console host.
package kd.bos.context;

/**
 * One static context preset to user 10001, not the platform's per-request one.
 */
public class RequestContext {
	private static RequestContext current = new RequestContext();
	private long userId = 10001L;
	private String userName = "console";

	public static RequestContext get() {
		return current;
	}

	public static void set(RequestContext context) {
		current = context;
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public long getCurrUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserId(String userId) {
		this.userId = Long.parseLong(userId);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
