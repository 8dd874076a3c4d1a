// Stand-in for the product core's ShowStackTraceUtil: the full stack trace of an error, as detail text.
package kd.isc.iscb.platform.core;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ShowStackTraceUtil {
	private ShowStackTraceUtil() {
	}

	public static String getErrorMsg(Throwable e) {
		if (e == null) {
			return null;
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
