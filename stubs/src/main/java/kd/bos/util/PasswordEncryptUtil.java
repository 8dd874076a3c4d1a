// Stand-in for the kd.bos platform's PasswordEncryptUtil (a sign-in service, not rebuilt): a password checked
// against its salted SHA-256 hash, as the bos_user row keeps it.
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordEncryptUtil {
	public static String encryptPasswordWithSalt(String salt, String password) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean checkPasswordWithSalt(String salt, String password, String encrypted) {
		return password != null && encrypted != null && encryptPasswordWithSalt(salt, password).equals(encrypted);
	}
}
