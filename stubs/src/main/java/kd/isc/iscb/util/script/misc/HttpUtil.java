// Stand-in for the product core's script HttpUtil: form encoding (application/x-www-form-urlencoded, UTF-8).
package kd.isc.iscb.util.script.misc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpUtil {
	private HttpUtil() {
	}

	/** "k=v&k2=v2", keys and values encoded; a null value gives "k=". */
	public static String xFormEncode(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
			if (e.getValue() != null) {
				sb.append(URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}
}
