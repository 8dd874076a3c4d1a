/*
 * Tests the function test form. test opens the bill for a key with op:test, focuses the test form
 * that opened, then replays actions on it.
 */
package kd.isc.iscb.formplugin.dc.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class CustomFunctionTestFormPluginTest {
	private static FormView test(String pk, String... actions) throws Exception {
		FormView view = Host.act(CustomFunctionFormPluginTest.bill("--pk", pk, "op:test"), "focus:isc_function_test");
		for (String a : actions) {
			Host.act(view, a);
		}
		return view;
	}

	@Test
	void runGivesTheResultsAsTheirTypes() throws Exception {
		// With only row 0 filled, run gives a tip and no result. Once a=3 and b=4, function 21's
		// script gives sum = 3 + 4 = 7 as int and half = 7 / 2 = 3.5 as double, shown as
		// tab-indented JSON.
		FormView view = test("21", "row:test_entity=0", "set:param_value=3", "op:run");
		assertEquals("请输入参数值！", Journal.last("tip"));
		assertNull(view.getModel().getValue("result"));
		Host.act(view, "row:test_entity=1");
		Host.act(view, "set:param_value=4");
		Host.act(view, "op:run");
		assertEquals("执行成功！", Journal.last("success"));
		assertEquals("{\n\t\"half\":3.5,\n\t\"sum\":7\n}", view.getModel().getValue("result"));
		// "x" cannot become int, so the exception text goes into result instead of a tip; an
		// emptied name gives the basic-info tip.
		Host.act(view, "set:param_value=x");
		Host.act(view, "op:run");
		assertTrue(String.valueOf(view.getModel().getValue("result")).startsWith(
				"kd.isc.iscb.util.except.IscBizException: 值（x）不能转换为类型（int）。"), String.valueOf(view.getModel().getValue("result")));
		Host.act(view, "set:name=");
		Host.act(view, "op:run");
		assertEquals("请填写基本信息！", Journal.last("tip"));
	}

	@Test
	void runOfAFunctionWithoutResultsGivesNullAndWithoutScriptNothing() throws Exception {
		// Function 22 has no results, so result shows "NULL" with success. Function 23 has no
		// script, so it gets a tip and no success entry.
		FormView view = test("22", "op:run");
		assertEquals("NULL", view.getModel().getValue("result"));
		assertEquals("执行成功！", Journal.last("success"));
		view = test("23", "op:run");
		assertEquals("脚本为空！", Journal.last("tip"));
		assertNull(Journal.last("success"));
	}
}
