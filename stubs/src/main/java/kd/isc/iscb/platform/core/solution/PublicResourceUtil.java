// Stand-in for the product core's PublicResourceUtil: the client of the vendor's cloud resource centre, reached over
// HTTP (java.net) with the tenant's application key. The key is the newest row of res_pub_thirdapp_apply (else
// iscr_app_apply) with fields server_url, appid, appsecret; it goes in the headers appid and appsecret. GET sends the
// params in the query, POST as a JSON body; the answer is JSON {status, message, data} (status false: an error).
package kd.isc.iscb.platform.core.solution;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class PublicResourceUtil {
	private static final String NEW_APPLY = "res_pub_thirdapp_apply";
	private static final String OLD_APPLY = "iscr_app_apply";

	/** True when the tenant holds an application key of the cloud resource centre; throws otherwise. */
	public static boolean checkAppInfo() {
		appInfo();
		return true;
	}

	/** Whether the key was applied for on the new application form. */
	public static boolean checkNewAppInfoExist() {
		return QueryServiceHelper.exists(NEW_APPLY, new QFilter[] { new QFilter("appid", "is not null", null) });
	}

	public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> params) {
		return toList(call("GET", api, params).get("data"));
	}

	/** The key: {server_url, appid, appsecret}. */
	static DynamicObject appInfo() {
		for (String form : new String[] { NEW_APPLY, OLD_APPLY }) {
			DynamicObject[] rows = BusinessDataServiceHelper.load(form, "server_url,appid,appsecret", null, "id desc");
			for (DynamicObject row : rows) {
				if (D.s(row.get("appid")) != null && D.s(row.get("server_url")) != null) {
					return row;
				}
			}
		}
		throw new IscBizException("当前租户未申请云资源中心的应用密钥，或密钥已失效。");
	}

	/** Calls an API of the cloud resource centre; returns its answer. */
	public static Map<String, Object> call(String method, String api, Map<String, ?> params) {
		DynamicObject app = appInfo();
		String base = app.getString("server_url").replaceAll("/+$", "");
		StringBuilder url = new StringBuilder(api.startsWith("http") ? api : base + "/" + api.replaceAll("^/+", ""));
		if ("GET".equals(method) && params != null && !params.isEmpty()) {
			char sep = url.indexOf("?") < 0 ? '?' : '&';
			for (Map.Entry<String, ?> e : params.entrySet()) {
				Object v = e.getValue();
				String text = v instanceof Map || v instanceof Collection ? Json.toString(v) : String.valueOf(v);
				url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(text, StandardCharsets.UTF_8));
				sep = '&';
			}
		}
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url.toString()).openConnection();
			cn.setConnectTimeout(10000);
			cn.setReadTimeout(60000);
			cn.setRequestMethod(method);
			cn.setRequestProperty("Accept", "application/json");
			cn.setRequestProperty("appid", app.getString("appid"));
			cn.setRequestProperty("appsecret", D.s(app.get("appsecret")) == null ? "" : app.getString("appsecret"));
			if (!"GET".equals(method)) {
				cn.setDoOutput(true);
				cn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				try (OutputStream out = cn.getOutputStream()) {
					out.write(Json.toString(params == null ? Collections.emptyMap() : params).getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = cn.getResponseCode();
			String body = read(code < 400 ? cn.getInputStream() : cn.getErrorStream());
			if (code >= 300) {
				throw new IscBizException("云资源中心返回 HTTP " + code + "：" + body);
			}
			Object answer = Json.toObject(body);
			if (!(answer instanceof Map)) {
				throw new IscBizException("云资源中心的应答不是 JSON 对象：" + body);
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) answer;
			if (map.containsKey("status") && !D.x(map.get("status"))) {
				throw new IscBizException(D.s(map.get("message")) == null ? "云资源中心调用失败：" + api : D.s(map.get("message")));
			}
			return map;
		} catch (IOException e) {
			throw new IscBizException("无法访问云资源中心(" + base + ")：" + e.getMessage(), e);
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** The rows of an answer's data: a list, {rows: [...]} or one map. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> toList(Object data) {
		List<Map<String, Object>> list = new ArrayList<>();
		if (data instanceof Map && ((Map<?, ?>) data).get("rows") instanceof List) {
			data = ((Map<?, ?>) data).get("rows");
		}
		if (data instanceof Map) {
			list.add((Map<String, Object>) data);
		} else if (data instanceof List) {
			for (Object o : (List<?>) data) {
				list.add((Map<String, Object>) o);
			}
		}
		return list;
	}
}
