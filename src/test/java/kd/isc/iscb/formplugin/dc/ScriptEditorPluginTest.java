/*
 * Runs the script editor through the shared run helper and checks what return_script and
 * clear_script give back. A script is returned with its remark only when a remark is given and the
 * script compiles. For the bill-data publish reader it must also return the message. View status
 * refuses edits.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;

class ScriptEditorPluginTest {
	/**
	 * The args are the plugin, "--param script=<script>", then a second "--param", so more[0] must
	 * be a key=value param and any later entries are further params or actions.
	 */
	private static Object run(String script, String... more) throws Exception {
		String[] args = new String[4 + more.length];
		args[0] = "dc.ScriptEditorPlugin";
		args[1] = "--param";
		args[2] = "script=" + script;
		args[3] = "--param";
		System.arraycopy(more, 0, args, 4, more.length);
		return AggrFnSelectorFormPluginTest.run(args).getReturnData();
	}

	@Test
	void returnsACompilingScriptWithItsRemark() throws Exception {
		assertEquals(Map.of("script", "var a = 1; a + 1", "remark", "r"), run("var a = 1; a + 1", "remark=r", "op:return_script"));
		// "x=y" fills the required param slot without giving a remark, so the return is refused
		// with a tip.
		run("var a = 1;", "x=y", "op:return_script");
		assertEquals("请填写“备注”。", Journal.last("tip"));
		// A script that does not compile opens an error form and returns nothing.
		run("var a = ;", "remark=r", "op:return_script");
		assertTrue(Journal.last("open").contains("输入的内容不合法"));
		assertNull(Journal.last("return"));
	}

	@Test
	void checksMessageScriptsClearsAndKeepsViewState() throws Exception {
		// With plugin_name set to the bill-data publish reader, a script that never returns msg is
		// refused with a tip.
		run("msg.x = 1;", "plugin_name=isc_mq_bill_data_pub_reader", "--param", "remark=r", "op:return_script");
		assertTrue(Journal.last("tip").contains("明确返回需要发布的消息数据"));
		// A HashMap is used because Map.of does not accept null values; clearing leaves
		// plugin_name but nulls remark and script.
		Map<String, Object> cleared = new HashMap<>(Map.of("plugin_name", "isc_mq_bill_data_pub_reader"));
		cleared.put("remark", null);
		cleared.put("script", null);
		assertEquals(cleared, run("return msg;", "plugin_name=isc_mq_bill_data_pub_reader", "--param", "remark=r",
				"op:clear_script", "confirm:clear_script=Yes"));
		// billStatus=VIEW puts the editor in view status and answers an edit with a tip.
		run("x", "billStatus=VIEW");
		assertEquals("当前脚本为查看态，不允许修改", Journal.last("tip"));
		assertEquals("VIEW", Journal.last("status"));
	}
}
