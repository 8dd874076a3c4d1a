/*
 * Tests the function list plugin. list opens the list view through
 * CustomFunctionFormPluginTest.run with the shared data, then replays each action on it.
 */
package kd.isc.iscb.formplugin.dc.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.URI;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class CustomFunctionListPluginTest {
	private static FormView list(String... actions) throws Exception {
		FormView view = CustomFunctionFormPluginTest.run("dc.function.CustomFunctionListPlugin", "--list", "--data",
				CustomFunctionFormPluginTest.DATA);
		for (String a : actions) {
			Host.act(view, a);
		}
		return view;
	}

	@Test
	void exportAndImportOfFunctions() throws Exception {
		// With 21 and 22 selected, exportFunction downloads a file naming both numbers. exportZip
		// opens the progress form with the ids, and importFunction opens the import form with
		// callback importschema.
		list("select:21,22", "op:exportFunction", "op:exportZip", "op:importFunction");
		String file = new String(Files.readAllBytes(Paths.get(URI.create(Journal.last("download")))), "UTF-8");
		assertTrue(file.contains("\"number\":\"add2\"") && file.contains("\"number\":\"hello\""), file);
		// The first open entry is the zip progress form, so the plain export opened no form of its
		// own.
		assertEquals("isc_export_progress \"导出zip包\" {\"data\":\"21,22\",\"entity\":\"isc_custom_function\"}", Journal.texts("open").get(0));
		assertEquals("isc_import_schema \"导入\" {\"entityName\":\"isc_custom_function\"} callback=importschema", Journal.last("open"));
	}

	@Test
	void newFunctionOnlyInACategory() throws Exception {
		// New is refused both with no node chosen and at the root, so the tip appears twice and
		// nothing opens. Category node 1 opens the bill.
		FormView view = list("op:bar_new", "node:treeview=root", "op:bar_new");
		assertEquals(2, Journal.texts("tip").stream().filter("请选择左树非根节点类别数据。"::equals).count());
		assertNull(Journal.last("open"));
		Host.act(view, "node:treeview=1");
		Host.act(view, "op:bar_new");
		assertEquals("isc_custom_function", Journal.last("open"));
	}

	@Test
	void testOfExactlyOneSelectedFunction() throws Exception {
		// Test needs exactly one selected row: no row and two rows each give a tip. Function 22
		// alone opens with empty parameter and result entries.
		FormView view = list("op:bar_test");
		assertEquals("请至少选择一行", Journal.last("tip"));
		Host.act(view, "select:21,22");
		Host.act(view, "op:bar_test");
		assertEquals("只能选择1行记录", Journal.last("tip"));
		Host.act(view, "select:22");
		Host.act(view, "op:bar_test");
		assertEquals("isc_function_test \"自定义函数测试\" {\"name\":\"问候\",\"number\":\"hello\",\"function_entries\":[],"
				+ "\"script\":\"var x = 1;\",\"result_entries\":{}}", Journal.last("open"));
	}

	@Test
	void linkOpensTheFunction() throws Exception {
		// The name link in row 0 opens function 21 and nothing else.
		list("link:name=0");
		assertEquals("isc_custom_function pk=21", Journal.last("open"));
		assertEquals(1, Journal.texts("open").size());
	}
}
