// Stand-in for the product core's CurlGenerator: a curl command line for an HTTP request, arguments quoted for a
// POSIX shell.
package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

public class CurlGenerator {
	public String generate(HttpItem item) {
		StringBuilder sb = new StringBuilder("curl");
		if (!"GET".equals(item.method) || item.body != null) {
			sb.append(" -X ").append(item.method);
		}
		sb.append(' ').append(quote(item.url));
		for (Map.Entry<String, String> h : item.headers.entrySet()) {
			sb.append(" \\\n  -H ").append(quote(h.getKey() + ": " + h.getValue()));
		}
		if (item.body != null) {
			sb.append(" \\\n  --data-raw ").append(quote(item.body));
		}
		return sb.toString();
	}

	static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
