// Stand-in for the kd.bos platform's orm Assert: a failed check is a business error with its message.
package kd.bos.orm.util;

import kd.bos.exception.KDBizException;

public class Assert {
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new KDBizException(message);
		}
	}

	public static void notNull(Object value, String message) {
		if (value == null) {
			throw new KDBizException(message);
		}
	}
}
