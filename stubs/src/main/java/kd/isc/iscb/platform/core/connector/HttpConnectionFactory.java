// Stand-in for the product core's HttpConnectionFactory: the connector of systems reached over HTTP (EAS, Cosmic, web
// APIs); the address is built from the link's protocol, server, port and web app, and a test requests it for real.
package kd.isc.iscb.platform.core.connector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class HttpConnectionFactory extends ConnectionFactory {
	/** protocol://server[:port][/web app]; null without a server. */
	public String getHttpURL(DynamicObject cfg) {
		String ip = D.s(cfg.get("server_ip"));
		if (ip == null) {
			return null;
		}
		String protocol = D.s(cfg.get("http_protocal"));
		String port = D.s(cfg.get("server_port"));
		String app = D.s(cfg.get("web_app"));
		StringBuilder url = new StringBuilder(protocol == null ? "http" : protocol.trim()).append("://").append(ip.trim());
		if (port != null && D.l(port) > 0) {
			url.append(':').append(port.trim());
		}
		if (app != null && !app.trim().replace("/", "").isEmpty()) {
			url.append('/').append(app.trim().replaceAll("^/+|/+$", ""));
		}
		return url.toString();
	}

	/** A connection to an HTTP system holds no JDBC connection; it stands for the link. */
	@Override
	public ConnectionWrapper getConnection(DynamicObject link) {
		if (getHttpURL(link) == null) {
			throw new IscBizException(String.format("连接（%s）未配置服务器地址。", link.getString("number")));
		}
		return new ConnectionWrapper(null, this, link);
	}

	/** The system's address answers an HTTP request (any status below 500). */
	@Override
	public void test(DynamicObject link) {
		getConnection(link).close();
		String url = getHttpURL(link);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			int status = c.getResponseCode();
			c.disconnect();
			if (status >= 500) {
				throw new IscBizException(String.format("服务器（%1$s）返回错误：HTTP %2$s。", url, status));
			}
		} catch (IOException e) {
			throw new IscBizException(String.format("不能访问服务器（%1$s）：%2$s", url, e.getMessage()), e);
		}
	}
}
