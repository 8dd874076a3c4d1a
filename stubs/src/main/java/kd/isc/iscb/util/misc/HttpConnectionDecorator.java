// Stand-in for the product core's HttpConnectionDecorator: what a request carries besides its body: cookies and headers.
package kd.isc.iscb.util.misc;

import java.net.HttpURLConnection;
import java.util.Map;

public class HttpConnectionDecorator {
	private final Map<String, ?> cookies;
	private final Map<String, ?> headers;

	public HttpConnectionDecorator(Map<String, ?> cookies, Map<String, ?> headers) {
		this.cookies = cookies;
		this.headers = headers;
	}

	/** Sets the headers (null values left out) and the cookies on a connection not yet sent. */
	public void decorate(HttpURLConnection cn) {
		if (headers != null) {
			for (Map.Entry<String, ?> e : headers.entrySet()) {
				if (e.getValue() != null) {
					cn.setRequestProperty(e.getKey(), e.getValue().toString());
				}
			}
		}
		if (cookies != null && !cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, ?> e : cookies.entrySet()) {
				sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
			}
			cn.setRequestProperty("Cookie", sb.toString());
		}
	}
}
