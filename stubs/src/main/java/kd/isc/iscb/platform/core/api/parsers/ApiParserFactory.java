// Stand-in for the product core's ApiParserFactory: the parser of an imported API description by format. "XDM"
// (and "OPENAPI") read an OpenAPI/Swagger JSON document: its first operation becomes the API, its parameters and
// request body the inputs, its success response the outputs ($ref, allOf and arrays resolved).
package kd.isc.iscb.platform.core.api.parsers;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.isc.iscb.platform.core.api.parsers.model.ApiModel;
import kd.isc.iscb.platform.core.api.parsers.model.ApiParam;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.util.except.IscBizException;

public class ApiParserFactory {
	private static final String[] METHODS = { "get", "post", "put", "delete", "patch", "head", "options" };

	public interface Parser {
		Model parse(String text);
	}

	public static Parser getParser(String format) {
		String f = format == null ? "" : format.trim().toUpperCase();
		if ("XDM".equals(f) || "OPENAPI".equals(f)) {
			return ApiParserFactory::parseOpenApi;
		}
		throw new IscBizException("不支持的API描述格式：" + format);
	}

	private static Model parseOpenApi(String text) {
		JSONObject doc;
		try {
			doc = JSON.parseObject(text);
		} catch (RuntimeException e) {
			throw new IscBizException("API描述不是合法的JSON：" + e.getMessage(), e);
		}
		JSONObject paths = doc == null ? null : doc.getJSONObject("paths");
		if (paths != null) {
			for (String path : paths.keySet()) {
				JSONObject item = paths.getJSONObject(path);
				for (String method : METHODS) {
					JSONObject op = item.getJSONObject(method);
					if (op != null) {
						return toModel(doc, path, method, item, op);
					}
				}
			}
		}
		throw new IscBizException("API描述中没有接口（paths）。");
	}

	private static ApiModel toModel(JSONObject doc, String path, String method, JSONObject item, JSONObject op) {
		ApiModel m = new ApiModel();
		String number = op.getString("operationId");
		if (number == null || number.trim().isEmpty()) {
			number = (method + path).replaceAll("[^0-9a-zA-Z_-]+", "_").replaceAll("^_+|_+$", "");
		}
		m.setNumber(number);
		m.setName(op.getString("summary") != null ? op.getString("summary") : number);
		m.setService(path);
		m.setDescription(op.getString("description"));
		List<Object> params = new ArrayList<>();
		for (JSONObject holder : new JSONObject[] { item, op }) {
			if (holder.getJSONArray("parameters") != null) {
				params.addAll(holder.getJSONArray("parameters"));
			}
		}
		for (Object o : params) {
			JSONObject p = resolve(doc, (JSONObject) o);
			if ("body".equals(p.getString("in"))) {
				addBody(doc, p.getJSONObject("schema"), m.getInputs());
			} else {
				ApiParam param = param(doc, p.getString("name"), p.containsKey("schema") ? p.getJSONObject("schema") : p, 0);
				param.setRequired(p.getBooleanValue("required"));
				param.setDesc(p.getString("description"));
				m.getInputs().add(param);
			}
		}
		JSONObject body = op.getJSONObject("requestBody");
		if (body != null) {
			addBody(doc, content(resolve(doc, body)), m.getInputs());
		}
		JSONObject responses = op.getJSONObject("responses");
		if (responses != null) {
			String code = responses.containsKey("200") ? "200" : null;
			for (String k : responses.keySet()) {
				code = code == null && k.startsWith("2") ? k : code;
			}
			JSONObject r = responses.getJSONObject(code != null ? code : "default");
			if (r != null) {
				r = resolve(doc, r);
				addBody(doc, r.containsKey("schema") ? r.getJSONObject("schema") : content(r), m.getOutputs());
			}
		}
		return m;
	}

	private static JSONObject content(JSONObject holder) {
		JSONObject content = holder.getJSONObject("content");
		if (content == null || content.isEmpty()) {
			return null;
		}
		JSONObject media = content.getJSONObject(content.containsKey("application/json") ? "application/json" : content.keySet().iterator().next());
		return media == null ? null : media.getJSONObject("schema");
	}

	private static void addBody(JSONObject doc, JSONObject schema, List<ApiParam> to) {
		if (schema == null) {
			return;
		}
		schema = resolve(doc, schema);
		if (isObject(schema)) {
			to.addAll(props(doc, schema, 0));
		} else {
			to.add(param(doc, "body", schema, 0));
		}
	}

	private static boolean isObject(JSONObject schema) {
		return "object".equals(schema.getString("type")) || schema.containsKey("properties") || schema.containsKey("allOf");
	}

	private static List<ApiParam> props(JSONObject doc, JSONObject schema, int depth) {
		List<ApiParam> list = new ArrayList<>();
		schema = resolve(doc, schema);
		JSONArray all = schema.getJSONArray("allOf");
		if (all != null) {
			for (Object part : all) {
				list.addAll(props(doc, (JSONObject) part, depth));
			}
		}
		JSONObject properties = schema.getJSONObject("properties");
		JSONArray required = schema.getJSONArray("required");
		if (properties != null) {
			for (String name : properties.keySet()) {
				ApiParam p = param(doc, name, properties.getJSONObject(name), depth);
				p.setRequired(required != null && required.contains(name));
				list.add(p);
			}
		}
		return list;
	}

	private static ApiParam param(JSONObject doc, String name, JSONObject schema, int depth) {
		ApiParam p = new ApiParam();
		p.setName(name);
		schema = resolve(doc, schema);
		p.setDesc(schema.getString("description"));
		if ("array".equals(schema.getString("type"))) {
			p.setArray(true);
			schema = schema.getJSONObject("items") == null ? new JSONObject() : resolve(doc, schema.getJSONObject("items"));
		}
		String type = schema.getString("type");
		String format = schema.getString("format");
		IscFieldType t = isObject(schema) ? IscFieldType.STRUCT
				: "integer".equals(type) ? ("int64".equals(format) ? IscFieldType.LONG : IscFieldType.INTEGER)
				: "number".equals(type) ? IscFieldType.DECIMAL
				: "boolean".equals(type) ? IscFieldType.BOOLEAN
				: "date".equals(format) ? IscFieldType.DATE
				: "date-time".equals(format) ? IscFieldType.DATETIME : IscFieldType.STRING;
		p.setIscFieldType(t);
		if (t == IscFieldType.STRUCT && depth < 10) {
			p.setChildParams(props(doc, schema, depth + 1));
		}
		return p;
	}

	private static JSONObject resolve(JSONObject doc, JSONObject o) {
		for (int i = 0; o != null && o.getString("$ref") != null && i < 20; i++) {
			String ref = o.getString("$ref");
			if (!ref.startsWith("#/")) {
				throw new IscBizException("不支持外部引用：" + ref);
			}
			Object at = doc;
			for (String seg : ref.substring(2).split("/")) {
				at = at instanceof JSONObject ? ((JSONObject) at).get(seg.replace("~1", "/").replace("~0", "~")) : null;
			}
			if (!(at instanceof JSONObject)) {
				throw new IscBizException("引用不存在：" + ref);
			}
			o = (JSONObject) at;
		}
		return o == null ? new JSONObject() : o;
	}
}
