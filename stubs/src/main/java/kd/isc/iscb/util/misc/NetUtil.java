// Stand-in for the product core's NetUtil: HTTP requests through the JDK (java.net), reading text, this machine's address.
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.except.IscBizException;

public final class NetUtil {
	private static final int TIMEOUT = 30000;

	private NetUtil() {
	}

	public static Reader httpGet(String url, String charset) {
		return httpAccess(url, null, charset, null, "GET");
	}

	public static Reader httpPost(String url, String data, String charset, HttpConnectionDecorator decorator) {
		return httpAccess(url, data, charset, decorator, "POST");
	}

	/**
	 * Sends a request (the data as its body, when given) and returns the answer's text; an answer with an error
	 * status raises an error carrying the status and the answer's text.
	 */
	public static Reader httpAccess(String url, String data, String charset, HttpConnectionDecorator decorator, String method) {
		Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
		HttpURLConnection cn = null;
		try {
			cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setRequestMethod(method == null ? "GET" : method.toUpperCase());
			cn.setConnectTimeout(TIMEOUT);
			cn.setReadTimeout(TIMEOUT);
			cn.setRequestProperty("Accept-Charset", cs.name());
			if (decorator != null) {
				decorator.decorate(cn);
			}
			if (data != null) {
				if (cn.getRequestProperty("Content-Type") == null) {
					cn.setRequestProperty("Content-Type", "application/json;charset=" + cs.name());
				}
				cn.setDoOutput(true);
				try (OutputStream out = cn.getOutputStream()) {
					out.write(data.getBytes(cs));
				}
			}
			int status = cn.getResponseCode();
			InputStream in = status < 400 ? cn.getInputStream() : cn.getErrorStream();
			String text = in == null ? "" : readText(new InputStreamReader(in, cs));
			if (status >= 400) {
				throw new IscBizException("HTTP " + status + " " + url + (text.isEmpty() ? "" : "\n" + text));
			}
			return new StringReader(text);
		} catch (IOException e) {
			throw new IscBizException("访问" + url + "失败：" + e, e);
		} finally {
			if (cn != null) {
				cn.disconnect();
			}
		}
	}

	/** The whole text of a stream, read as UTF-8; the stream is closed. */
	public static String readText(InputStream in) {
		return readText(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/** The whole text of a reader; the reader is closed. */
	public static String readText(Reader reader) {
		try (Reader r = reader) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			for (int n = r.read(buf); n >= 0; n = r.read(buf)) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} catch (IOException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** This machine's IP address. */
	public static String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/** This server: its host name and the id of its process. */
	public static String getServerId() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			host = getLocalAddress();
		}
		return host + ":" + ProcessHandle.current().pid();
	}
}
