// Stand-in for the product core's CheckNetWorkThread: one network check from this server, for real: ping (reachable),
// telnet (the port accepts a connection), curl (an HTTP GET), speed test (a link's connection test, timed); the
// result text goes to the page cache's "check_result".
package kd.isc.iscb.platform.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.misc.StringUtil;

public class CheckNetWorkThread implements Runnable {
	private static final int TIMEOUT = 5000;
	private static final int TIMES = 3;
	private final String ip;
	private final int port;
	private final String url;
	private final IPageCache pageCache;
	private final String operation;
	private final long dblinkId;

	public CheckNetWorkThread(String ip, int port, String url, IPageCache pageCache, String operation, long dblinkId) {
		this.ip = ip;
		this.port = port;
		this.url = url;
		this.pageCache = pageCache;
		this.operation = operation;
		this.dblinkId = dblinkId;
	}

	@Override
	public void run() {
		String result;
		try {
			switch (operation) {
				case "check_ping":
					result = ping();
					break;
				case "check_telnet":
					result = telnet();
					break;
				case "check_curl":
					result = curl();
					break;
				case "speed_test":
					result = speed();
					break;
				default:
					result = "不支持的检查：" + operation;
			}
		} catch (Exception e) {
			result = "检查失败：" + StringUtil.getCascadeMessage(e);
		}
		pageCache.put("check_result", result);
	}

	private String ping() throws IOException {
		StringBuilder sb = new StringBuilder();
		InetAddress address = InetAddress.getByName(ip);
		int reached = 0;
		for (int i = 0; i < TIMES; i++) {
			long start = System.currentTimeMillis();
			boolean ok = address.isReachable(TIMEOUT);
			reached += ok ? 1 : 0;
			sb.append(String.format("ping %1$s (%2$s)：%3$s，%4$s ms%n", ip, address.getHostAddress(), ok ? "可达" : "超时",
					System.currentTimeMillis() - start));
		}
		return sb.append(String.format("%1$s 次中 %2$s 次可达。", TIMES, reached)).toString();
	}

	private String telnet() {
		long start = System.currentTimeMillis();
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
			return String.format("telnet %1$s %2$s：连接成功，%3$s ms。", ip, port, System.currentTimeMillis() - start);
		} catch (IOException e) {
			return String.format("telnet %1$s %2$s：连接失败，%3$s", ip, port, e.getMessage());
		}
	}

	private String curl() throws IOException {
		long start = System.currentTimeMillis();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		try {
			int status = c.getResponseCode();
			StringBuilder sb = new StringBuilder(String.format("curl %1$s：HTTP %2$s %3$s，%4$s ms%n", url, status,
					c.getResponseMessage(), System.currentTimeMillis() - start));
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				if (h.getKey() != null) {
					sb.append(h.getKey()).append(": ").append(String.join(", ", h.getValue())).append('\n');
				}
			}
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			if (in != null) {
				try (InputStream body = in) {
					byte[] bytes = body.readNBytes(2000);
					sb.append('\n').append(new String(bytes, StandardCharsets.UTF_8));
				}
			}
			return sb.toString();
		} finally {
			c.disconnect();
		}
	}

	private String speed() {
		StringBuilder sb = new StringBuilder();
		long total = 0;
		for (int i = 1; i <= TIMES; i++) {
			long start = System.currentTimeMillis();
			ConnectionManager.test(dblinkId);
			long spent = System.currentTimeMillis() - start;
			total += spent;
			sb.append(String.format("第%1$s次连接测试：%2$s ms%n", i, spent));
		}
		return sb.append(String.format("平均：%s ms。", total / TIMES)).toString();
	}
}
