/*
 * Tests APIs built on an integration object and on a service flow, checking what each form derives
 * from the record picked in its F7 field.
 */
package kd.isc.iscb.formplugin.apic;

import static kd.isc.iscb.formplugin.apic.Apic.has;
import static kd.isc.iscb.formplugin.apic.Apic.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.Markdown;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** APIs made of an integration object and of a service flow. */
class ObjectAndFlowApiFormsTest {
	@Test
	void objectApiOffersTheOperationsOfTheObjectsType() throws Exception {
		// Object 502 offers read, save and delete SQL operations, and the first one, read, is
		// preselected.
		FormView view = run("api.json", "apic.MetaSchemaAsAPIFormPlugin", "--entity", "isc_apic_by_meta_schema", "f7:meta_schema=502");
		assertEquals("operation: items=[SQL_EXECUTE_R=读取, SQL_EXECUTE_CU=保存, SQL_EXECUTE_D=删除]", Journal.last("control"));
		assertEquals("SQL_EXECUTE_R", view.getModel().getValue("operation"));
	}

	@Test
	void flowApiShowsTheFlowsSamplesAndTestsWithItsInputs() throws Exception {
		// Flow 1001's input sample is {"no":"SO1"} and its output nests a state field under
		// output. Test opens with that same input as its param.
		FormView view = run("api.json", "apic.ServiceFlowApiFormPlugin", "--entity", "isc_apic_by_sf", "f7:flow=1001",
				"set:number=sf_ship", "op:save", "op:enable", "op:test");
		String json = ((Markdown) view.getControl("json_expr")).getText();
		assertTrue(json.contains("输入样例：\n{\n    \"no\":\"SO1\"\n}"), json);
		assertTrue(json.contains("\"output\":{\n            \"state\":\"\""), json);
		assertTrue(has("open", "\"param\":\"{\\n    \\\"no\\\":\\\"SO1\\\"\\n}\""), Journal.texts("open").toString());
	}
}
