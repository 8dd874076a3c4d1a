// Stand-in for the product core's webapi Util: the HTTP request an integration script sends. The script is run by
// the JavaScript engine with an http_request(method, url, headers, body) that only records its first call.
package kd.isc.iscb.platform.core.api.webapi;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.util.except.IscBizException;

public class Util {
	private static final String PRELUDE = "var __calls = [];\nfunction http_request(method, url, headers, body) {\n"
			+ "  __calls.push({method: String(method), url: String(url), headers: Object.keys(headers || {}).map(function(k) { return [k, String(headers[k])]; }), body: body == null ? null : String(body)});\n"
			+ "  return {status: 200, headers: {}, body: ''};\n}\n";

	public static HttpItem generateHttpItemFromIscScript(String script) {
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
		if (engine == null) {
			throw new IscBizException("JavaScript脚本引擎不可用。");
		}
		JSONArray calls;
		try {
			engine.eval(PRELUDE + "(function() {\n" + (script == null ? "" : script) + "\n})();");
			calls = JSON.parseArray(String.valueOf(engine.eval("JSON.stringify(__calls)")));
		} catch (ScriptException e) {
			throw new IscBizException("脚本执行出错：" + e.getMessage(), e);
		}
		if (calls.isEmpty()) {
			throw new IscBizException("脚本中没有执行http_request调用，无法转换为curl命令。");
		}
		JSONObject call = calls.getJSONObject(0);
		StringBuilder curl = new StringBuilder("curl -X ").append(quote(call.getString("method").toUpperCase())).append(' ').append(quote(call.getString("url")));
		for (Object h : call.getJSONArray("headers")) {
			curl.append(" -H ").append(quote(((JSONArray) h).getString(0) + ": " + ((JSONArray) h).getString(1)));
		}
		if (call.getString("body") != null) {
			curl.append(" --data-raw ").append(quote(call.getString("body")));
		}
		return new HttpItem(curl.toString());
	}

	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
