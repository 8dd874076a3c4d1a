// Stand-in for the product core's Functions: installs the custom functions (isc_custom_function) as JavaScript functions for the expressions.
package kd.isc.iscb.platform.core.fn.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Each becomes a function of its number, taking its parameters (function_entries) and giving its result
 * (result_entries: one value, or a map of several) after its script.
 */
public final class Functions {
	private static String script;

	private Functions() {
	}

	/** Reads the custom functions again; expressions evaluated after it can call them. */
	public static synchronized void init() {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject fn : BusinessDataServiceHelper.load("isc_custom_function", "number", null)) {
			String name = D.s(fn.get("number"));
			if (name == null || !name.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
				continue;
			}
			List<String> params = names(fn, "function_entries", "function_name");
			List<String> results = names(fn, "result_entries", "result_name");
			sb.append("function ").append(name).append('(').append(StringUtil.join(params, ", ")).append(") {\n");
			if (!results.isEmpty()) {
				sb.append("var ").append(StringUtil.join(results, ", ")).append(";\n");
			}
			sb.append(D.s(fn.get("script_jst_tag")) == null ? "" : fn.getString("script_jst_tag")).append("\nreturn ");
			if (results.size() == 1) {
				sb.append(results.get(0));
			} else {
				List<String> pairs = new ArrayList<>();
				results.forEach(r -> pairs.add(r + ": " + r));
				sb.append('{').append(StringUtil.join(pairs, ", ")).append('}');
			}
			sb.append(";\n}\n");
		}
		script = sb.toString();
	}

	/** The definitions of the functions, as JavaScript. */
	public static synchronized String script() {
		if (script == null) {
			init();
		}
		return script;
	}

	private static List<String> names(DynamicObject fn, String entry, String field) {
		List<String> list = new ArrayList<>();
		for (DynamicObject row : fn.getDynamicObjectCollection(entry)) {
			String n = D.s(row.get(field));
			if (n != null && n.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
				list.add(n);
			}
		}
		return list;
	}
}
