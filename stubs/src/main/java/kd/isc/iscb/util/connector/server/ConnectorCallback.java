// Stand-in for the product core's ConnectorCallback: access tokens of the platform's open API, asked over HTTP (POST of the login information as JSON to <ierp_server_url>/api/login.do) and kept per login until cleared.
package kd.isc.iscb.util.connector.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public final class ConnectorCallback {
	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

	private ConnectorCallback() {
	}

	public static String getAccessToken(Map<String, String> loginInfo) {
		String server = loginInfo.get("ierp_server_url");
		if (server == null || server.trim().isEmpty()) {
			throw new IscBizException("登录信息缺少服务地址(ierp_server_url)。");
		}
		String key = new TreeMap<>(loginInfo).toString();
		String token = TOKENS.get(key);
		if (token == null) {
			token = requestToken(server.trim(), loginInfo);
			TOKENS.put(key, token);
		}
		return token;
	}

	public static void clearTokenCache() {
		TOKENS.clear();
	}

	private static String requestToken(String server, Map<String, String> loginInfo) {
		Map<String, String> body = new LinkedHashMap<>(loginInfo);
		body.remove("ierp_server_url");
		String url = (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + "/api/login.do";
		String text = NetUtil.readText(NetUtil.httpPost(url, Json.toString(body), "UTF-8", null));
		Object answer;
		try {
			answer = Json.toObject(text);
		} catch (RuntimeException e) {
			throw new IscBizException("获取access_token失败，返回的不是JSON：" + text, e);
		}
		Object token = null;
		if (answer instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) answer;
			token = m.get("access_token");
			if (token == null && m.get("data") instanceof Map) {
				token = ((Map<?, ?>) m.get("data")).get("access_token");
			}
		}
		if (token == null || token.toString().isEmpty()) {
			throw new IscBizException("获取access_token失败：" + text);
		}
		return token.toString();
	}
}
