// Stand-in for the product core's CommonUtil: emptiness of values, naming rule of aliases, failed operations.
package kd.isc.iscb.platform.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.except.IscBizException;

public class CommonUtil {
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private CommonUtil() {
	}

	/** Null, blank text, and empty collections, maps and arrays. */
	public static boolean isEmpty(Object v) {
		if (v == null) {
			return true;
		}
		if (v instanceof CharSequence) {
			return v.toString().trim().isEmpty();
		}
		if (v instanceof Collection) {
			return ((Collection<?>) v).isEmpty();
		}
		if (v instanceof Map) {
			return ((Map<?, ?>) v).isEmpty();
		}
		return v.getClass().isArray() && Array.getLength(v) == 0;
	}

	/** An alias must be letters, digits and underscores, not starting with a digit; an empty one is not judged. */
	public static boolean isIllegalString(String s) {
		return s != null && !s.isEmpty() && !NAME.matcher(s).matches();
	}

	/** Raises the errors of a failed operation. */
	public static void check(OperationResult result) {
		if (result == null || result.isSuccess()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			sb.append(sb.length() > 0 ? "\n" : "").append(info.getMessage());
		}
		if (sb.length() == 0 && result.getMessage() != null) {
			sb.append(result.getMessage());
		}
		throw new IscBizException(sb.length() == 0 ? "操作失败。" : sb.toString());
	}
}
