// Stand-in for the product core's Script: JavaScript compiled and run by the JSR-223 engine (Nashorn); the context's entries become the script's variables, and the variables it sets are written back to the context; JS objects and arrays come back as maps and lists.
package kd.isc.iscb.util.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class Script {
	private static ScriptEngine engine;

	private final CompiledScript compiled;

	private Script(CompiledScript compiled) {
		this.compiled = compiled;
	}

	private static synchronized ScriptEngine engine() {
		if (engine == null) {
			engine = new ScriptEngineManager().getEngineByName("javascript");
			if (engine == null) {
				throw new IscBizException("JavaScript引擎不可用。");
			}
		}
		return engine;
	}

	/** Compiles a script; a syntax error is raised here. */
	public static Script compile(String text) {
		if (text == null) {
			throw new IscBizException("脚本为空。");
		}
		try {
			return new Script(((Compilable) engine()).compile(text));
		} catch (ScriptException e) {
			throw new IscBizException("脚本语法错误：" + e.getMessage(), e);
		}
	}

	/** Compiles an expression or a few statements; its value is that of the last one. */
	public static Script compileSimpleScript(String text) {
		return compile(text);
	}

	public Object eval() {
		return eval(Collections.<String, Object>emptyMap());
	}

	public Object eval(Map<String, Object> context) {
		Bindings bindings = engine().createBindings();
		if (context != null) {
			bindings.putAll(context);
		}
		try {
			Object result = toJava(compiled.eval(bindings), 0);
			if (context != null && context != Collections.<String, Object>emptyMap()) {
				for (Map.Entry<String, Object> e : bindings.entrySet()) {
					Object v = toJava(e.getValue(), 0);
					if (!(v instanceof ScriptObjectMirror)) {
						context.put(e.getKey(), v);
					}
				}
			}
			return result;
		} catch (ScriptException e) {
			throw new IscBizException("脚本执行错误：" + e.getMessage(), e);
		}
	}

	/** Maps, lists and plain values of a JSON text (keys in their order). */
	public static Object parseJson(String text) {
		try {
			return Json.toObject(text);
		} catch (RuntimeException e) {
			throw new IscBizException("JSON格式错误：" + e.getMessage(), e);
		}
	}

	private static Object toJava(Object v, int depth) {
		if (!(v instanceof ScriptObjectMirror) || depth > 64) {
			return ScriptObjectMirror.isUndefined(v) ? null : v;
		}
		ScriptObjectMirror m = (ScriptObjectMirror) v;
		if (m.isFunction()) {
			return m;
		}
		if (m.isArray()) {
			List<Object> list = new ArrayList<>(m.size());
			for (Object item : m.values()) {
				list.add(toJava(item, depth + 1));
			}
			return list;
		}
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : m.entrySet()) {
			map.put(e.getKey(), toJava(e.getValue(), depth + 1));
		}
		return map;
	}
}
