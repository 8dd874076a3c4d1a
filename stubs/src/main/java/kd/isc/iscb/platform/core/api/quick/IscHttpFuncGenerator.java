// Stand-in for the product core's IscHttpFuncGenerator: an integration script that sends an HTTP request through
// the script function http_request(method, url, headers, body).
package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class IscHttpFuncGenerator {
	public String generate(HttpItem item) {
		StringBuilder sb = new StringBuilder();
		sb.append("var url = ").append(JSON.toJSONString(item.url)).append(";\n");
		sb.append("var headers = {");
		int i = 0;
		for (Map.Entry<String, String> h : item.headers.entrySet()) {
			sb.append(i++ == 0 ? "\n" : ",\n").append("    ").append(JSON.toJSONString(h.getKey())).append(": ").append(JSON.toJSONString(h.getValue()));
		}
		sb.append(i == 0 ? "};\n" : "\n};\n");
		sb.append("var body = ").append(item.body == null ? "null" : JSON.toJSONString(item.body)).append(";\n");
		sb.append("var response = http_request(").append(JSON.toJSONString(item.method)).append(", url, headers, body);\n");
		return sb.toString();
	}
}
