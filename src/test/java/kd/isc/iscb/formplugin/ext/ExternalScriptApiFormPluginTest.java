/*
 * Checks the custom script API form plugin on record 501 of isc_apic_script_x: who may edit, how
 * fields and editors behave, the resource lookups, the checks made on save, and the test and
 * document operations. open fixes the plugin, form, record and data set, so each test only adds
 * its own actions. The user-type property decides between the read-only and the editable path, and
 * noAdmin clears it after every test.
 */
package kd.isc.iscb.formplugin.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class ExternalScriptApiFormPluginTest {
	@AfterEach
	void noAdmin() {
		System.clearProperty("interface_center.user.type");
	}

	private static FormView open(String... actions) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of("ext.ExternalScriptApiFormPlugin",
				"--form", "isc_apic_script_x", "--pk", "501", "--data", "src/test/resources/ext/ext.json"), Stream.of(actions)).toArray(String[]::new));
	}

	@Test
	void onlyAdminsEditAndTheEditorShowsTheScript() throws Exception {
		// A non-admin gets the record read-only: modify is hidden, number and digest are disabled,
		// and the editor still shows the stored script "return a;".
		open("click:in_digest");
		assertTrue(Journal.texts("control").containsAll(List.of("bar_modify: visible=false", "number: enabled=false", "in_digest: enabled=false",
				"script_editor: text=return a;")));
		System.setProperty("interface_center.user.type", "admin");
		// An admin in edit status gets editable fields and a hidden do_test. Closing the digest
		// template editor puts its script_text, here "{a}", into in_digest.
		FormView view = open("click:in_digest", "close:in_digest={\"script_text\":\"{a}\"}");
		assertTrue(Journal.texts("control").containsAll(List.of("number: enabled=true", "in_digest: enabled=true", "do_test: visible=false")));
		assertTrue(Journal.texts("open").get(0).startsWith("isc_digest_text \"摘要模板\""));
		assertEquals("{a}", view.getModel().getValue("in_digest"));
		// An existing record keeps the history button.
		assertFalse(Journal.texts("control").contains("btn_show_history: visible=false"));

		// Opening the same record in VIEW status through a show parameter brings back modify and
		// do_test.
		BillShowParameter p = new BillShowParameter();
		p.setFormId("isc_apic_script_x");
		p.setPkId(501L);
		p.setStatus(OperationStatus.VIEW);
		Host.open(p, List.of("ext.ExternalScriptApiFormPlugin"));
		assertTrue(Journal.texts("control").containsAll(List.of("bar_modify: visible=true", "do_test: visible=true")));
		// A new record, opened by entity without a pk, hides the history button.
		ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "ext.ExternalScriptApiFormPlugin", "--entity", "isc_apic_script_x");
		assertTrue(Journal.texts("control").contains("btn_show_history: visible=false"));
	}

	@Test
	void resourcesOpenTheirConfigFormAndGetAnAlias() throws Exception {
		// The F7 view on a resource opens that resource's own config form, here isc_cn_web_api for
		// pk 101, as a modal view-only form.
		FormView view = open("f7view:res_ref");
		assertEquals(List.of("isc_cn_web_api pk=101"), Journal.texts("open").subList(0, 1));
		BillShowParameter shown = (BillShowParameter) Host.shown(view).get(0);
		assertEquals(List.of("Modal", "VIEW"), List.of(shown.getOpenStyle().getShowType().name(), shown.getStatus().name()));
		Host.act(view, "row:resources=0");
		// Choosing resource 102 fills the empty alias with r1.
		Host.act(view, "set:res_ref=102");
		assertEquals("r1", view.getModel().getValue("res_alias"));
		Host.act(view, "set:res_alias=");
		// With the alias cleared, resource 103 gets a generated alias: a letter followed by 15
		// word characters, so 16 characters in all.
		Host.act(view, "set:res_ref=103");
		assertTrue(((String) view.getModel().getValue("res_alias")).matches("[A-Za-z]\\w{15}"), (String) view.getModel().getValue("res_alias"));
	}

	@Test
	void saveChecksNumberAliasesAndParameters() throws Exception {
		FormView view = open("set:number=api_dup", "op:save");
		assertEquals("保存api_dup,编码在【集成管理】->【自定义API】中已存在。", Journal.last("error"));
		// Each case holds the row to select, the faulty value, the journal kind to read and the
		// expected text. Every case opens the stored record again, so only one fault is present at
		// each save, and nothing may be saved.
		for (String[] c : new String[][] { { "row:resources=0", "set:res_alias=1x", "tip", "依赖资源分录第 1 行别名命名不规范，只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'1x'" },
				{ "row:inputs=0", "set:input_data_type=BAD", "message", "输入分录校验错误：输入参数 a 的数据类型不支持：BAD" },
				{ "row:outputs=0", "set:output_field=", "message", "输出分录校验错误：输出参数第1行的参数名为空。" } }) {
			view = open("set:number=api_b", c[0], c[1], "op:save");
			assertEquals(c[3], Journal.last(c[2]));
			assertTrue(Journal.texts("saved").isEmpty());
		}
		view = open();
		// Text typed in the script editor is saved into script_tag. After the save the form goes
		// back to VIEW status.
		Host.act(view, "set:script_editor=return a + 1;");
		Host.act(view, "op:save");
		assertEquals("return a + 1;", Store.get("isc_apic_script_x", 501L).get("script_tag"));
		assertEquals("VIEW", view.getFormShowParameter().getStatus().name());
	}

	@Test
	void testOpensTheTestFormWithASampleAndDocsAreRefused() throws Exception {
		FormView view = open("op:do_test");
		// The sample request is built from the input parameters, here one parameter a with value
		// "x". It is sent as a formatted JSON string, with the API entity given as
		// isc_apic_script.
		assertTrue(Journal.last("open").startsWith("isc_api_test \"API测试\" {\"isVersion2\":false,\"not_publish\":false,\"param\":\"{\\n    \\\"a\\\":\\\"x\\\"\\n}\""),
				Journal.last("open"));
		assertTrue(Journal.last("open").contains("\"apiEntityType\":\"isc_apic_script\""));
		// Both document operations throw rather than report a message.
		UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> Host.act(view, "op:generate_pdf"));
		assertEquals("暂不支持生成文档。", e.getMessage());
		assertThrows(UnsupportedOperationException.class, () -> Host.act(view, "op:generate_word"));
	}
}
