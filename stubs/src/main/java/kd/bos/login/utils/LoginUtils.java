// Stand-in for the kd.bos platform's sign-in utilities (a sign-in service, not rebuilt): a user's salt.
package kd.bos.login.utils;

public class LoginUtils {
	public static String getCorrectUserIDSalt(String userId) {
		return "salt-" + userId;
	}
}
