/*
 * Prints a throwable's stack trace, causes included, into one string used as error detail.
 */
package kd.isc.iscb.formplugin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常堆栈展示工具
 */
public class ShowStackTraceUtil {

	private ShowStackTraceUtil() {
	}

	/**
	 * 异常的完整堆栈，用作详细信息
	 */
	public static String getErrorMsg(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
