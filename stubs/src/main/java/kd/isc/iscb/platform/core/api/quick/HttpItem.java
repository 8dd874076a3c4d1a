// Stand-in for the product core's HttpItem: an HTTP request (method, url, headers, body) read from a curl command
// line as a shell splits it (quotes, escapes, line continuations); options that change the request are read,
// output-only ones skipped, any other is refused.
package kd.isc.iscb.platform.core.api.quick;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

public class HttpItem {
	private static final List<String> FLAGS = Arrays.asList("-k", "--insecure", "-s", "--silent", "-S", "--show-error", "-L", "--location",
			"-i", "--include", "-v", "--verbose", "--compressed", "-g", "--globoff", "-N", "--no-buffer", "--http1.1", "--http2", "-f", "--fail");
	private static final List<String> SKIPPED = Arrays.asList("-o", "--output", "-m", "--max-time", "--connect-timeout", "-x", "--proxy",
			"--retry", "-w", "--write-out", "--cacert", "--cert", "-E", "--key");
	String method;
	String url;
	final Map<String, String> headers = new LinkedHashMap<>();
	String body;

	public HttpItem(String curl) {
		List<String> args = split(curl == null ? "" : curl.replaceAll("\\\\\\r?\\n", " "));
		if (args.isEmpty() || !"curl".equalsIgnoreCase(args.get(0))) {
			throw new IscBizException("不是curl命令：命令应以curl开头。");
		}
		List<String> data = new ArrayList<>();
		boolean get = false;
		for (int i = 1; i < args.size(); i++) {
			String a = args.get(i);
			String attached = a.matches("-[XHdu].+") ? a.substring(2) : null;
			String opt = attached != null ? a.substring(0, 2) : a;
			if (FLAGS.contains(opt) || opt.matches("-[ksSLivgNf]{2,}")) {
				continue;
			}
			if (!opt.startsWith("-") || opt.equals("--url")) {
				url = opt.startsWith("-") ? value(args, ++i, opt) : opt;
				continue;
			}
			if (SKIPPED.contains(opt)) {
				i++;
				continue;
			}
			String v = attached != null ? attached : opt.equals("-G") || opt.equals("--get") || opt.equals("-I") || opt.equals("--head") ? null : value(args, ++i, opt);
			switch (opt) {
			case "-X":
			case "--request":
				method = v.toUpperCase();
				break;
			case "-H":
			case "--header":
				int c = v.indexOf(':');
				if (c <= 0) {
					throw new IscBizException("curl请求头格式不正确：" + v);
				}
				headers.put(v.substring(0, c).trim(), v.substring(c + 1).trim());
				break;
			case "-d":
			case "--data":
			case "--data-raw":
			case "--data-binary":
			case "--data-ascii":
			case "--data-urlencode":
			case "--json":
				if (v.startsWith("@") && !opt.equals("--data-raw")) {
					throw new IscBizException("不支持从文件读取请求体：" + v);
				}
				data.add(v);
				if (opt.equals("--json")) {
					headers.putIfAbsent("Content-Type", "application/json");
					headers.putIfAbsent("Accept", "application/json");
				}
				break;
			case "-u":
			case "--user":
				headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8)));
				break;
			case "-A":
			case "--user-agent":
				headers.put("User-Agent", v);
				break;
			case "-b":
			case "--cookie":
				headers.put("Cookie", v);
				break;
			case "-e":
			case "--referer":
				headers.put("Referer", v);
				break;
			case "-G":
			case "--get":
				get = true;
				break;
			case "-I":
			case "--head":
				method = "HEAD";
				break;
			default:
				throw new IscBizException("不支持的curl选项：" + opt);
			}
		}
		if (url == null) {
			throw new IscBizException("curl命令中没有请求地址。");
		}
		if (!data.isEmpty()) {
			String joined = String.join("&", data);
			if (get) {
				url = url + (url.contains("?") ? "&" : "?") + joined;
			} else {
				body = joined;
				boolean typed = headers.keySet().stream().anyMatch("Content-Type"::equalsIgnoreCase);
				if (!typed) {
					headers.put("Content-Type", "application/x-www-form-urlencoded");
				}
			}
		}
		if (method == null) {
			method = body != null ? "POST" : "GET";
		}
	}

	private static String value(List<String> args, int i, String opt) {
		if (i >= args.size()) {
			throw new IscBizException("curl选项" + opt + "缺少值。");
		}
		return args.get(i);
	}

	/** Splits a command line as a POSIX shell does: '...' literal, "..." with \ escapes, \ outside quotes. */
	private static List<String> split(String line) {
		List<String> args = new ArrayList<>();
		StringBuilder sb = null;
		char quote = 0;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (quote == '\'') {
				if (ch == '\'') {
					quote = 0;
				} else {
					sb.append(ch);
				}
			} else if (quote == '"') {
				if (ch == '"') {
					quote = 0;
				} else if (ch == '\\' && i + 1 < line.length() && "\"\\$`".indexOf(line.charAt(i + 1)) >= 0) {
					sb.append(line.charAt(++i));
				} else {
					sb.append(ch);
				}
			} else if (Character.isWhitespace(ch)) {
				if (sb != null) {
					args.add(sb.toString());
					sb = null;
				}
			} else {
				sb = sb == null ? new StringBuilder() : sb;
				if (ch == '\'' || ch == '"') {
					quote = ch;
				} else if (ch == '\\' && i + 1 < line.length()) {
					sb.append(line.charAt(++i));
				} else {
					sb.append(ch);
				}
			}
		}
		if (quote != 0) {
			throw new IscBizException("curl命令的引号未闭合。");
		}
		if (sb != null) {
			args.add(sb.toString());
		}
		return args;
	}
}
