/*
 * Tests the API centre's tool forms end to end, each replaying a plugin on api.json through
 * Apic.run. Later steps go through Host.act on the returned view, so the model and journal carry
 * over from one step to the next. Checks read the journal's last or any entry of a kind, the form
 * model, or the entity store.
 */
package kd.isc.iscb.formplugin.apic;

import static kd.isc.iscb.formplugin.apic.Apic.has;
import static kd.isc.iscb.formplugin.apic.Apic.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.CodeEdit;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The API centre's tools: code conversion, batch registration, import of API content, invocation statistics, permissions. */
class ApicToolFormsTest {
	@Test
	void convertsCurlToScriptAndBack() throws Exception {
		// With source and target both curl, convert only opens a message that equal code types
		// need no conversion.
		FormView view = run("api.json", "apic.ConvertCodeFormPlugin", "set:src_code_type=curl", "set:tar_code_type=curl", "op:convert");
		assertTrue(has("open", "\"message\":\"相同代码类型不需要转换\""));
		Host.act(view, "set:tar_code_type=isc");
		// The set command puts the whole curl line, quotes and JSON body included, into the source
		// editor.
		Host.act(view, "set:src_code_editor=curl -X POST 'http://127.0.0.1:9/a' -H 'Content-Type: application/json' -d '{\"x\":1}'");
		Host.act(view, "op:convert");
		// The converted ISC script is read back from the target code editor and must still carry
		// the request URL.
		String script = ((CodeEdit) view.getControl("tar_code_editor")).getText();
		assertTrue(script.contains("http://127.0.0.1:9/a"), script);

		// Converts in the other direction with the script produced above, so the URL and the
		// {"x":1} body must survive curl to ISC and back to curl.
		Host.act(view, "set:src_code_type=isc");
		Host.act(view, "set:tar_code_type=curl");
		Host.act(view, "set:src_code_editor=" + script);
		Host.act(view, "op:convert");
		String curl = ((CodeEdit) view.getControl("tar_code_editor")).getText();
		assertTrue(curl.startsWith("curl") && curl.contains("http://127.0.0.1:9/a") && curl.contains("{\"x\":1}"), curl);
	}

	@Test
	void registersTheServicesOfAFactory() throws Exception {
		FormView view = run("api.json", "apic.BatchRegisterMServiceFormPlugin", "set:service_type=bos");
		// Choosing the bos service type fills in the factory class on its own.
		assertEquals("kd.bos.service.ServiceFactory", view.getModel().getValue("servicefactory"));
		Host.act(view, "op:btnok");
		assertEquals("批量登记成功 | 共：3条，成功登记：3条，忽略：0条。", Journal.last("message"));
		// The same factory registered a second time adds nothing: all 3 services are counted as
		// ignored because they are already registered.
		Host.act(view, "op:btnok");
		assertEquals("批量登记成功 | 共：3条，成功登记：0条，忽略：3条。", Journal.last("message"));
		Host.act(view, "set:service_type=isv");
		// The isv type leaves the factory empty.
		assertNull(view.getModel().getValue("servicefactory"));
		Host.act(view, "set:service_type=isc");
		Host.act(view, "op:btnok");
		// The isc type offers a different factory with 5 services, all of which are new.
		assertEquals("批量登记成功 | 共：5条，成功登记：5条，忽略：0条。", Journal.last("message"));
	}

	@Test
	void importsAnApiDescriptionIntoANewExternalApi() throws Exception {
		// Parse runs before any upload, so it only opens the message asking for XDM data.
		FormView view = run("api.json", "apic.parse.ImportContentFormPlugin", "--param", "format_type=XDM",
				"--param", "api_entity=isc_apic_for_external_api", "op:parse");
		assertTrue(has("open", "\"message\":\"请上传或填写XDM格式数据后再进行解析。\""));
		Host.act(view, "upload:attachmentpanelap=src/test/resources/apic/xdm.json");
		Host.act(view, "op:parse");
		// The focus command returns the external-API form that parse opened, so its model can be
		// checked.
		FormView api = Host.act(view, "focus:isc_apic_for_external_api");
		assertEquals("query_orders", api.getModel().getValue("number"));
		// Input rows are flattened from the description. Row 2 is the required customer field, and
		// row 1 joins a nested field with a dot, as in page.size.
		assertEquals("customer", api.getModel().getValue("input_field", 2));
		assertEquals(true, api.getModel().getValue("required", 2));
		assertEquals("page.size", api.getModel().getValue("input_field", 1));
		assertEquals("body.no", api.getModel().getValue("output_field", 1));
		// Closing the new API form must also have closed the import form, which shows up in the
		// close journal.
		api.close();
		assertTrue(Journal.texts("close").contains("isc_import_api"));
	}

	@Test
	void invocationStatisticsOpenTheApiUnlessDeleted() throws Exception {
		// Two rows are followed. One points at a deleted value-conversion rule and only gives the
		// tip, while the other opens microservice API 101.
		run("api.json", "apic.ApiInvokeStatListPlugin", "--list", "link:api_number=1", "link:api_number=0");
		assertEquals("值转换规则转API，编码为：vc_gone的对象已删除。", Journal.last("tip"));
		assertEquals("isc_apic_mservice pk=101", Journal.last("open"));
	}

	@Test
	void permissionsExportImportAndLimit() throws Exception {
		// Export downloads a JSON file of the two selected rows, exportzip opens a progress form
		// with their ids, and import first asks for confirmation and then opens the import form.
		FormView view = run("api.json", "apic.ApicPermissionListPlugin", "--list", "select:401,402", "op:export", "op:exportzip",
				"op:import", "confirm:ok=Yes");
		assertTrue(Journal.last("download").endsWith("isc_apic_permission.json"));
		assertTrue(has("open", "isc_export_progress \"导出zip包\" {\"data\":\"401,402\",\"entity\":\"isc_apic_permission\"}"));
		assertTrue(has("confirm", "导入“API授权”前，请确保对应“API”及“API调用者”已导入！"));
		assertTrue(has("open", "isc_import_schema \"导入\" {\"entityName\":\"isc_apic_permission\"}"));
		// Builds ids "1" to "101", one more than the export limit. copyOf retypes the array as
		// String[] so String.join accepts it.
		Object[] many = new Object[101];
		for (int i = 0; i < many.length; i++) {
			many[i] = String.valueOf(i + 1);
		}
		Host.act(view, "select:" + String.join(",", java.util.Arrays.copyOf(many, many.length, String[].class)));
		int downloads = Journal.texts("download").size();
		// Exporting 101 rows is refused with a tip, and the download count stays as it was before.
		Host.act(view, "op:export");
		assertEquals("不能选择超过100行!", Journal.last("tip"));
		assertEquals(downloads, Journal.texts("download").size());
		// The permission store still has only its 2 rows.
		assertTrue(Store.rows("isc_apic_permission").size() == 2);
	}
}
