/*
 * Tests the custom function bill form. run replays arguments through ConsoleHost with output
 * discarded, and the list and test-form tests share it along with DATA. bill puts the plugin,
 * entity and data file before the given actions. The tests cover passing variables to the script
 * editor and taking the script back, the save checks, and opening the test form for a saved
 * function.
 */
package kd.isc.iscb.formplugin.dc.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class CustomFunctionFormPluginTest {
	static final String DATA = "src/test/resources/dc/function/functions.json";

	static FormView run(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	static FormView bill(String... actions) throws Exception {
		return run(Stream.concat(Stream.of("dc.function.CustomFunctionFormPlugin", "--entity", "isc_custom_function", "--data", DATA),
				Stream.of(actions)).toArray(String[]::new));
	}

	@Test
	void scriptEditorGetsTheVariablesAndGivesTheScriptBack() throws Exception {
		// Function 21 opens the editor under callback get_script, passing the context variables,
		// variable tips, current script and env user_defined_function as custom params.
		FormView view = bill("--pk", "21", "click:script_btn");
		Map<String, Object> params = Host.shown(view, "get_script").getCustomParams();
		assertEquals("isc_script_editor_new", Host.shown(view, "get_script").getFormId());
		assertEquals("[\"a\",\"b\",\"sum\",\"half\"]", String.valueOf(params.get("context_variables")));
		assertTrue(String.valueOf(params.get("dynamic_tips")).contains("a // 加数"), String.valueOf(params.get("dynamic_tips")));
		assertEquals("sum = a + b; half = sum / 2;", params.get("script"));
		assertEquals("user_defined_function", params.get("env"));
		// focus moves to the editor view. Its remark and script then come back through the custom
		// return_script_data event and land in script_jst and script_jst_tag.
		FormView editor = Host.act(view, "focus:isc_script_editor_new");
		Host.act(editor, "set:remark=product");
		Host.act(editor, "op:get_script_data");
		// The script is sent Base64-encoded, and the form is expected to decode it back to "sum =
		// a * b;".
		Host.act(editor, "custom:editor=return_script_data:" + Base64.getEncoder().encodeToString("sum = a * b;".getBytes()));
		assertEquals("product", view.getModel().getValue("script_jst"));
		assertEquals("sum = a * b;", view.getModel().getValue("script_jst_tag"));
	}

	@Test
	void saveChecksTheNameAndCompilesTheScript() throws Exception {
		// "1fn" fails the name rule because it does not start with a letter. "fn_1" passes and
		// moves on to the empty-script tip, and "r = (" gives a syntax error with nothing saved.
		// Only "r = 1;" is saved.
		FormView view = bill("set:number=1fn", "op:save");
		assertEquals("函数名必须以字母开头，仅包含字母、数字、下划线.", Journal.last("tip"));
		Host.act(view, "set:number=fn_1");
		Host.act(view, "op:save");
		assertEquals("请填写脚本信息.", Journal.last("tip"));
		Host.act(view, "set:script_jst_tag=r = (");
		Host.act(view, "op:save");
		assertTrue(Journal.last("error").startsWith("输入的内容不合法，错误原因：脚本语法错误"), Journal.last("error"));
		assertTrue(Journal.texts("saved").isEmpty());
		Host.act(view, "set:script_jst_tag=r = 1;");
		Host.act(view, "op:save");
		assertTrue(Journal.last("saved").startsWith("isc_custom_function#"), Journal.last("saved"));
		// beforeClosed is called directly on the first plugin; after the save it turns off the
		// data-change check on close.
		BeforeClosedEvent close = new BeforeClosedEvent(view);
		view.getPlugins().get(0).beforeClosed(close);
		assertFalse(close.isCheckDataChange());
	}

	@Test
	void testOpensTheTestFormForASavedFunction() throws Exception {
		// A new, unsaved function only gets a tip and opens no form.
		bill("op:test");
		assertEquals("请先保存数据.", Journal.last("tip"));
		assertNull(Journal.last("open"));
		// For function 21 the test form gets the edited script before any save. Parameters travel
		// as name, description and type triples, and results as a name-to-type map.
		FormView view = bill("--pk", "21", "set:script_jst_tag=sum = a - b;", "op:test");
		assertEquals("isc_function_test \"自定义函数测试\" {\"name\":\"加法\",\"number\":\"add2\",\"remark\":\"两数相加\","
				+ "\"function_entries\":[[\"a\",\"加数\",\"int\"],[\"b\",\"被加数\",\"int\"]],\"script\":\"sum = a - b;\","
				+ "\"result_entries\":{\"half\":\"double\",\"sum\":\"int\"}}", Journal.last("open"));
		FormView test = Host.act(view, "focus:isc_function_test");
		assertEquals("b", test.getModel().getEntryRowEntity("test_entity", 1).getString("param_name"));
	}
}
