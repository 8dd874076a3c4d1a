// Stand-in for the product core's script StringUtil: text helpers of scripts.
package kd.isc.iscb.util.script.misc;

import java.util.Collection;

public final class StringUtil {
	private StringUtil() {
	}

	public static String join(Collection<?> items, String separator) {
		return kd.isc.iscb.util.misc.StringUtil.join(items, separator);
	}
}
