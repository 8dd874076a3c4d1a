// Stand-in for the product core's CommonApiDispatcher: answers a call of an integration API by its route
// (/kapi/v2/iscb/route/<prefix><number> or /kapi/app/iscb/...). Script APIs run on the JavaScript engine
// (inputs, $params, $request, http_request); external-system APIs are posted over HTTP to their system link;
// micro-services are invoked on their factory's service class; the kinds that need the integration server's
// engines raise an error. Each call is logged (isc_apic_log, or isc_es_log_item) and counted (isc_api_invoke_stat).
package kd.isc.iscb.platform.core.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.apic.ApiFields;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.IscLogFactory;
import kd.isc.iscb.platform.core.mservice.ServiceFactories;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class CommonApiDispatcher {
	private static final String[] ROUTES = { "/kapi/v2/iscb/route/", "/kapi/app/iscb/" };
	private static final String HTTP_FUNCTION = "function http_request(method, url, headers, body) {\n"
			+ "  var c = new java.net.URL(url).openConnection();\n"
			+ "  c.setRequestMethod(String(method).toUpperCase()); c.setConnectTimeout(30000); c.setReadTimeout(60000);\n"
			+ "  if (headers) { for (var k in headers) { c.setRequestProperty(k, String(headers[k])); } }\n"
			+ "  if (body != null) { c.setDoOutput(true); var o = c.getOutputStream(); o.write(new java.lang.String(String(body)).getBytes('UTF-8')); o.close(); }\n"
			+ "  var code = c.getResponseCode(); var s = code >= 400 ? c.getErrorStream() : c.getInputStream();\n"
			+ "  var text = s == null ? '' : String(new java.lang.String(s.readAllBytes(), 'UTF-8')); if (s != null) { s.close(); }\n"
			+ "  return {status: code, body: text};\n}\n";

	public ApiResult doMicroService(WebApiContext ctx) {
		String url = D.s(ctx.getRequestURL()) == null ? "" : ctx.getRequestURL();
		String path = null;
		for (String route : ROUTES) {
			int i = url.indexOf(route);
			if (i >= 0) {
				path = url.substring(i + route.length()).split("\\?")[0];
				break;
			}
		}
		if (path == null) {
			return ApiResult.fail("不是集成API的请求地址：" + url);
		}
		ApiClassify kind = null;
		for (ApiClassify c : ApiClassify.values()) {
			kind = path.startsWith(c.prefix) ? c : kind;
		}
		if (kind == null) {
			return ApiResult.fail("请求地址中的API类别不存在：" + path);
		}
		String number = path.substring(kind.prefix.length());
		DynamicObject api = BusinessDataServiceHelper.loadSingle(kind.entity, "id", new QFilter[] { new QFilter("number", "=", number) });
		if (api == null) {
			return ApiResult.fail(kind.caption + "（" + number + "）不存在。");
		}
		if (!"1".equals(String.valueOf(api.get("enable"))) && !api.getBoolean("enable")) {
			return ApiResult.fail(kind.caption + "（" + number + "）未启用。");
		}
		Map<String, Object> query = ctx.getQueryString();
		String caller = query == null ? null : D.s(query.get("caller"));
		if (api.getBoolean("auth_required") && caller == null) {
			return ApiResult.fail("API（" + number + "）需要授权，请指定调用方（caller）。");
		}
		if (kind != ApiClassify.SCRIPT && kind != ApiClassify.EXTERNAL && kind != ApiClassify.MICRO_SERVICE) {
			throw new IscBizException(kind.caption + "（" + number + "）要由集成服务器的引擎执行，本机没有该服务。");
		}
		Map<String, Object> data = ctx.getData() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(ctx.getData());
		Timestamp start = new Timestamp(System.currentTimeMillis());
		ApiResult result;
		try {
			if (kind == ApiClassify.MICRO_SERVICE) {
				result = ApiResult.success(invokeService(api, data));
			} else {
				checkInputs(IscApicUtil.getInputSchema(api), data, "");
				result = ApiResult.success(kind == ApiClassify.SCRIPT ? runScript(api, data, url) : postExternal(api, data));
			}
		} catch (Exception e) {
			result = ApiResult.fail(StringUtil.getCascadeMessage(e));
		}
		record(kind, api, caller, data, result, start);
		return result;
	}

	/** Required inputs must be given; absent ones with a default value get it. */
	@SuppressWarnings("unchecked")
	private static void checkInputs(List<Map<String, Object>> fields, Map<String, Object> data, String prefix) {
		for (Map<String, Object> f : fields) {
			String name = (String) f.get("name");
			Object v = data.get(name);
			if (v == null && f.get("default_value") != null) {
				data.put(name, v = f.get("default_value"));
			}
			if (v == null && D.x(f.get("required"))) {
				throw new IscBizException("缺少必填参数：" + prefix + name);
			}
			if (v instanceof Map && !D.x(f.get("is_array"))) {
				checkInputs(ApiFields.children(f), (Map<String, Object>) v, prefix + name + ".");
			}
		}
	}

	private static Object runScript(DynamicObject api, Map<String, Object> data, String url) throws Exception {
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
		if (engine == null) {
			throw new IscBizException("JavaScript脚本引擎不可用。");
		}
		String src = D.s(api.get("script_tag")) != null ? api.getString("script_tag") : D.s(api.get("script"));
		if (src == null) {
			throw new IscBizException("API（" + api.getString("number") + "）没有脚本。");
		}
		StringBuilder js = new StringBuilder(HTTP_FUNCTION).append("var $request = {data: JSON.parse(__in), requestURL: __url};\nvar $params = $request.data;\n");
		for (String name : data.keySet()) {
			if (name.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
				js.append("var ").append(name).append(" = $params['").append(name).append("'];\n");
			}
		}
		StringBuilder outputs = new StringBuilder();
		for (Map<String, Object> f : IscApicUtil.getOutputSchema(api)) {
			String name = (String) f.get("name");
			js.append("var ").append(name).append(" = null;\n");
			outputs.append(outputs.length() == 0 ? "" : ", ").append(JSON.toJSONString(name)).append(": ").append(name);
		}
		js.append("var __ret = eval(__src);\nJSON.stringify(").append(outputs.length() == 0 ? "__ret" : "{" + outputs + "}").append(");");
		Bindings b = engine.createBindings();
		b.put("__in", JSON.toJSONString(data));
		b.put("__url", url);
		b.put("__src", src.replaceAll("#(params|request)\\b", "\\$$1"));
		Object out = engine.eval(js.toString(), b);
		return out == null ? null : JSON.parse(out.toString());
	}

	private static Object postExternal(DynamicObject api, Map<String, Object> data) throws Exception {
		long dsId = ApiFields.refId(api, "group");
		DynamicObject ds = dsId == 0 ? null : BusinessDataServiceHelper.loadSingle(dsId, "isc_data_source");
		long linkId = ds == null ? 0 : ApiFields.refId(ds, "dblink");
		DynamicObject link = linkId == 0 ? null : BusinessDataServiceHelper.loadSingle(linkId, "isc_database_link");
		if (link == null || D.s(link.get("server_ip")) == null) {
			throw new IscBizException("外部系统API（" + api.getString("number") + "）的数据源没有HTTP系统连接（服务器地址），要由集成服务器按连接类型调用。");
		}
		String base = (D.s(link.get("http_protocal")) == null ? "http" : link.getString("http_protocal")) + "://" + link.getString("server_ip")
				+ (D.s(link.get("server_port")) == null ? "" : ":" + link.getString("server_port"))
				+ (D.s(link.get("web_app")) == null ? "" : "/" + link.getString("web_app").replaceAll("^/+|/+$", ""));
		String service = D.s(api.get("service")) == null ? "" : api.getString("service").replaceAll("^/+", "");
		if (api.getBoolean("omit_empty_params")) {
			data.values().removeIf(v -> v == null || "".equals(v));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + service).openConnection();
		c.setRequestMethod("POST");
		c.setConnectTimeout(30000);
		c.setReadTimeout(60000);
		c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		String text;
		try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
			text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (code >= 400) {
			throw new IscBizException("外部系统返回HTTP " + code + "：" + StringUtil.trim(text, 500));
		}
		try {
			return JSON.parse(text);
		} catch (RuntimeException e) {
			return text;
		}
	}

	private static Object invokeService(DynamicObject api, Map<String, Object> data) throws Exception {
		String factory = D.s(api.get("service_factory"));
		String service = D.s(api.get("service_name"));
		String method = D.s(api.get("method_name"));
		if (factory == null || service == null || method == null) {
			throw new IscBizException("微服务API（" + api.getString("number") + "）缺少服务工厂、服务或方法。");
		}
		Class<?> cls = ServiceFactories.services(factory).get(service);
		if (cls == null) {
			throw new IscBizException("服务工厂" + factory + "中没有服务：" + service);
		}
		DynamicObjectCollection inputs = api.getDynamicObjectCollection("inputs");
		for (Method m : ServiceFactories.methods(cls)) {
			if (m.getName().equals(method) && m.getParameterCount() == inputs.size()) {
				Object[] args = new Object[inputs.size()];
				for (int i = 0; i < args.length; i++) {
					Object v = data.get(inputs.get(i).getString("input_field"));
					if (v == null && m.getParameterTypes()[i].isPrimitive()) {
						throw new IscBizException("缺少必填参数：" + inputs.get(i).getString("input_field"));
					}
					args[i] = v == null ? null : JSON.parseObject(JSON.toJSONString(v), m.getGenericParameterTypes()[i]);
				}
				Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
				try {
					return m.invoke(target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new IscBizException("服务" + service + "中没有" + inputs.size() + "个参数的方法：" + method);
	}

	private static void record(ApiClassify kind, DynamicObject api, String caller, Map<String, Object> data, ApiResult result, Timestamp start) {
		Timestamp end = new Timestamp(System.currentTimeMillis());
		String state = result.getStatus() ? "S" : "F";
		if (!"0".equals(String.valueOf(api.get("record_log")))) {
			DynamicObject log;
			if (IscLogFactory.shouldSaveToEs()) {
				log = BusinessDataServiceHelper.newDynamicObject("isc_es_log_item");
				log.set("billtype", "isc_apic_log");
				log.set("keywords", api.getString("number") + " " + api.getString("name"));
			} else {
				log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
				DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(kind.entity);
				ref.set("id", api.getPkValue());
				ref.set("number", api.getString("number"));
				ref.set("name", api.get("name"));
				log.set("api", ref);
			}
			log.set("number", api.getString("number"));
			log.set("api_type", kind.entity);
			log.set("state", state);
			log.set("caller", caller);
			log.set("request", JSON.toJSONString(data));
			log.set("response", JSON.toJSONString(result.getData()));
			log.set("message", result.getMessage());
			log.set("start_time", start);
			log.set("end_time", end);
			log.set("creator", RequestContext.get().getCurrUserId());
			SaveServiceHelper.save(new DynamicObject[] { log });
		}
		DynamicObject stat = BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_api_invoke_stat");
		if (stat == null) {
			stat = BusinessDataServiceHelper.newDynamicObject("isc_api_invoke_stat");
			stat.set("id", api.getPkValue());
		}
		stat.set("api_type", kind.entity);
		stat.set("api_number", api.getString("number"));
		stat.set("api_state", "1");
		stat.set("total_count", D.l(stat.get("total_count")) + 1);
		stat.set(result.getStatus() ? "success_count" : "fail_count", D.l(stat.get(result.getStatus() ? "success_count" : "fail_count")) + 1);
		stat.set("last_invoke_time", end);
		SaveServiceHelper.save(new DynamicObject[] { stat });
	}
}
