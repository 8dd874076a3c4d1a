/*
 * Drives the micro-service API bill form to check the behaviour of its base class. Each test opens
 * the bill by pk from the api.json data and runs actions through Host, then asserts on the Journal
 * entries (tips, confirms, opened forms, downloads, saves) and on stored field values. It covers
 * save rules (unsaved, enabled, number format), the test prerequisite, the authorization, document
 * and log operations, and quick editing of input and output parameters.
 */
package kd.isc.iscb.formplugin.apic;

import static kd.isc.iscb.formplugin.apic.Apic.has;
import static kd.isc.iscb.formplugin.apic.Apic.run;
import static kd.isc.iscb.formplugin.apic.Apic.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** The API bill's base, through the micro-service API form. */
class AbstractApiFormPluginTest {
	private static final String MS = "apic.MicroServiceApiFormPlugin";

	private static FormView open(Object pk, String... actions) throws Exception {
		// Opens the isc_apic_mservice bill with the given pk; the extra actions follow the head
		// arguments and run in order.
		String[] head = { MS, "--entity", "isc_apic_mservice", "--pk", String.valueOf(pk) };
		String[] all = new String[head.length + actions.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(actions, 0, all, head.length, actions.length);
		return run("api.json", all);
	}

	@Test
	void saveChecksUnsavedEnabledAndNumber() throws Exception {
		// A test on a bill with no pk only shows the save-first tip.
		run("api.json", MS, "--entity", "isc_apic_mservice", "op:test");
		assertEquals("请先保存数据，再进行操作。", Journal.last("tip"));

		// Bill 102 is enabled: modify and save both ask to disable it first, nothing is saved
		// before the answer, and answering Yes to disableApi stores enable as 0.
		open(102, "op:modify");
		assertTrue(has("confirm", "API禁用后才能修改，是否禁用？"));
		FormView view = open(102, "op:save");
		assertTrue(has("confirm", "[disableApi] API禁用后才能保存，是否禁用？"));
		assertTrue(Journal.texts("saved").isEmpty());
		Host.act(view, "confirm:disableApi=Yes");
		assertEquals("0", stored("isc_apic_mservice", 102L, "enable"));

		// A number with a space is rejected with the allowed-characters tip and nothing is saved;
		// letters, digits, hyphen and underscore save.
		open(101, "set:number=ms user", "op:save");
		assertEquals("编码只能包含字母、数字、短横线（-）和下划线（_）", Journal.last("tip"));
		assertTrue(Journal.texts("saved").isEmpty());
		open(101, "set:number=ms-user_2", "op:save");
		assertEquals("ms-user_2", stored("isc_apic_mservice", 101L, "number"));
	}

	@Test
	void testNeedsAnEnabledApiThenOpensTheTestForm() throws Exception {
		// Bill 101 starts disabled, so the test operation only tips; after enable, the test form
		// opens with the kapi URL and an input template built from the fields name and age.
		FormView view = open(101, "op:test");
		assertEquals("请先启用API后再执行测试。", Journal.last("tip"));
		Host.act(view, "op:enable");
		Host.act(view, "op:test");
		assertTrue(has("open", "isc_api_test \"API测试\""));
		assertTrue(has("open", ":8080/ierp/kapi/app/iscb/mservice/ms_user\""));
		assertTrue(has("open", "\"param\":\"{\\n    \\\"name\\\":\\\"\\\",\\n    \\\"age\\\":0\\n}\""), Journal.texts("open").toString());
	}

	@Test
	void authorizeDocsAndLog() throws Exception {
		// Runs authorize, authorization list, PDF, log and digest click in one session; the PDF is
		// named from the API name and number, 用户服务_ms_user.pdf.
		open(101, "op:authorize", "op:showauthlist", "op:gen_pdf", "op:show_log", "click:in_digest");
		assertTrue(has("open", "isc_apic_permission \"API授权\" {\"type\":\"isc_apic_mservice\",\"api\":101}"));
		assertTrue(has("open", "list isc_apic_permission filter=[api_id = 101 and (type = isc_apic_mservice)]"));
		assertTrue(Journal.last("download").endsWith("用户服务_ms_user.pdf"));
		assertTrue(has("open", "list isc_apic_log filter=[api.id = 101]"));
		assertTrue(has("open", "isc_digest_text"));
	}

	@Test
	void quickEditOfInputsWritesTheEntryBack() throws Exception {
		// Editing node $ISC.age in the editor and confirming writes the new name and description
		// back to entry row 1 of the inputs.
		FormView view = open(101, "op:inputs_edit", "focus:isc_body_import_editor", "node:treeviewap=$ISC.age",
				"set:field_name=years", "set:field_desc=how old", "click:btnok", "focus:parent");
		assertEquals("years", view.getModel().getValue("input_field", 1));
		assertEquals("how old", view.getModel().getValue("input_description", 1));

		// Bill 102 opens its outputs in read-only mode, with isAllowedEdit and isInput both false.
		open(102, "op:outputs_edit");
		assertTrue(has("open", "isc_body_import_editor \"输出参数\""));
		assertTrue(has("open", "\"isAllowedEdit\":false,\"isInput\":false"));
	}
}
