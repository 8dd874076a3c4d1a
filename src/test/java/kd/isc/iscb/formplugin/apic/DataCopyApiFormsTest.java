/*
 * Drives two API design forms through Apic.run, which loads api.json, opens the named plugin on
 * the given entity and replays each action string in order. The first test builds an API from data
 * copy scheme 701. It checks the number, name, group and field rows derived from the scheme and
 * type, the parameter sample, the test call and the Word and PDF exports. The second test does the
 * same from trigger 801. Both tests end by re-pointing the form to check that the parameter rows
 * are cleared.
 */
package kd.isc.iscb.formplugin.apic;

import static kd.isc.iscb.formplugin.apic.Apic.has;
import static kd.isc.iscb.formplugin.apic.Apic.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.Markdown;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** APIs made of a data copy scheme and of a start scheme: derived fields, parameter preview, test, documents. */
class DataCopyApiFormsTest {
	@Test
	void schemeApiDerivesFieldsAndPreviewsParams() throws Exception {
		FormView view = run("api.json", "apic.DataCopySchemaAPIFormPlugin", "--entity", "isc_apic_by_dc_schema",
				"set:schema=701", "set:type=PULL");
		// The number and name are built as the scheme's value plus "_" plus the chosen type, so
		// PULL gives dc_cust_sync_PULL.
		assertEquals("dc_cust_sync_PULL", view.getModel().getValue("number"));
		assertEquals("客户同步_PULL", view.getModel().getValue("name"));
		assertEquals(1L, view.getModel().getValue("group_id"));
		assertEquals("since", view.getModel().getValue("param_field", 0));
		assertEquals("number", view.getModel().getValue("res_field", 0));

		// Changing the type to TRANSFER renames the API to dc_cust_sync_TRANSFER, as the export
		// file names below show, and gives two parameter rows instead of the single since row.
		Host.act(view, "set:type=TRANSFER");
		Host.act(view, "op:save");
		assertEquals(1000, view.getModel().getValue("max_count"));
		assertEquals(2, view.getModel().getEntryRowCount("param_entryentity"));
		assertEquals("编码", view.getModel().getValue("param_remark", 0));
		// The Markdown control holds the generated input sample as a fenced JSON block whose root
		// key is data.
		String json = ((Markdown) view.getControl("json_expr")).getText();
		assertTrue(json.startsWith("```json \n\n输入样例：\n{\n    \"data\":{"), json);

		Host.act(view, "op:enable");
		Host.act(view, "op:test");
		// has scans the journal of opened forms for the test form's param, a JSON string whose
		// quotes and newlines are escaped once more inside the journal text.
		assertTrue(has("open", "\"param\":\"{\\n    \\\"data\\\":{\\n        \\\"number\\\":\\\"\\\""), Journal.texts("open").toString());
		Host.act(view, "op:generate_word");
		Host.act(view, "op:gen_pdf");
		// The first download is the Word file named by the number; the last is the PDF, named as
		// name, "_", number.
		assertTrue(Journal.texts("download").get(0).endsWith("dc_cust_sync_TRANSFER.docx"));
		assertTrue(Journal.last("download").endsWith("客户同步_TRANSFER_dc_cust_sync_TRANSFER.pdf"));

		// Switching to scheme 702 and then back to PULL leaves no parameter rows.
		Host.act(view, "set:schema=702");
		Host.act(view, "set:type=PULL");
		assertEquals(0, view.getModel().getEntryRowCount("param_entryentity"));
	}

	@Test
	void triggerApiTakesTheTriggersParams() throws Exception {
		// The actions after the entity run in order, so save, enable, test and both exports all
		// see trigger 801 already set.
		FormView view = run("api.json", "apic.DataCopyTriggerAPIFormPlugin", "--entity", "isc_apic_by_dc_trigger",
				"set:trigger=801", "set:execution_type=EXECUTE", "op:save", "op:enable", "op:test", "op:generate_word", "op:gen_pdf");
		assertEquals("tr_cust_EXECUTE", view.getModel().getValue("number"));
		// The trigger's data copy scheme id, 701, is copied onto the API.
		assertEquals(701L, view.getModel().getValue("data_copy_id"));
		assertEquals("day", view.getModel().getValue("param_field", 0));
		assertEquals("data", view.getModel().getValue("res_field", 0));
		// The test call sends the trigger's single parameter with its value, as {"day":0}.
		assertTrue(has("open", "\"param\":\"{\\n    \\\"day\\\":0\\n}\""));
		assertTrue(Journal.texts("download").get(0).endsWith("tr_cust_EXECUTE.docx"));
		assertTrue(Journal.last("download").endsWith(".pdf"));

		// Moving to trigger 802 and toggling the execution type away and back leaves the parameter
		// table empty.
		Host.act(view, "set:trigger=802");
		Host.act(view, "set:execution_type=TRANSFER");
		Host.act(view, "set:execution_type=EXECUTE");
		assertEquals(0, view.getModel().getEntryRowCount("param_entryentity"));
	}
}
