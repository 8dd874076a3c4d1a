// Stand-in for the product core's ExprEvaluator: evaluates "#{...}" expressions with the JavaScript engine, over the data's fields (also as $data), the variables and the params, with the custom functions as they are stored now.
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A text holding several expressions gives the text with each replaced by its value.
 */
public class ExprEvaluator {
	private static final Pattern EXPR = Pattern.compile("#\\{(.*?)\\}");

	public static Object calc(String expression, Map<String, Object> data, Map<String, Object> variables, Map<String, Object> params) {
		if (expression == null) {
			return null;
		}
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
		if (engine == null) {
			throw new IscBizException("没有可用的JavaScript引擎。");
		}
		Bindings b = engine.createBindings();
		for (Map<String, Object> m : new Map[] { params, variables, data }) {
			if (m != null) {
				b.putAll(m);
			}
		}
		b.put("$data", data);
		try {
			Functions.init();
			engine.eval(Functions.script(), b);
			Matcher m = EXPR.matcher(expression.trim());
			if (m.matches()) {
				return engine.eval(m.group(1), b);
			}
			m = EXPR.matcher(expression);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				Object v = engine.eval(m.group(1), b);
				m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : String.valueOf(v)));
			}
			return m.appendTail(sb).toString();
		} catch (ScriptException e) {
			throw new IscBizException("表达式错误：" + expression + "，" + e.getMessage(), e);
		}
	}
}
