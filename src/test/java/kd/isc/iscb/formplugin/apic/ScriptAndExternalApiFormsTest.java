/*
 * Tests script APIs, external APIs and the list of extended script APIs through Apic.run and
 * Host.act. Checks read the model, the journal and the entity store.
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

/** Script APIs (prefill from WSDL, logging switch, script editor, documents), external APIs and extended script APIs. */
class ScriptAndExternalApiFormsTest {
	@Test
	void scriptApiFromWsdlLoggingEditorAndDocs() throws Exception {
		// operation_data holds a WSDL operation as JSON. Its name and namespace prefill the number
		// and namespace, and its parameter tree becomes input and output rows.
		FormView view = run("api.json", "apic.ScriptApiFormPlugin", "--entity", "isc_apic_script", "--param",
				"operation_data={\"name\":\"getUser\",\"targetNamespace\":\"urn:u\",\"inputParam\":{\"name\":\"in\",\"childParams\":"
						+ "[{\"name\":\"uid\",\"iscFieldType\":\"STRING\"}]},\"outputParam\":{\"name\":\"out\",\"childParams\":[{\"name\":\"user\","
						+ "\"iscFieldType\":\"STRUCT\",\"childParams\":[{\"name\":\"age\",\"iscFieldType\":\"INTEGER\"}]}]}}");
		assertEquals("getUser", view.getModel().getValue("number"));
		assertEquals("urn:u", view.getModel().getValue("namespace"));
		// Input uid lands on row 0 as required. The INTEGER age inside the user STRUCT is
		// flattened to user.age on output row 1.
		assertEquals(true, view.getModel().getValue("required", 0));
		assertEquals("user.age", view.getModel().getValue("output_field", 1));

		// On API 201, turning logging on stores record_log "1" at once. The script button opens
		// the editor for api_script, and the returned script replaces the script field.
		view = run("api.json", "apic.ScriptApiFormPlugin", "--entity", "isc_apic_script", "--pk", "201", "op:turn_on_logging",
				"click:script_btn", "close:get_script={\"remark\":\"msg = 'hi'\",\"script\":\"msg = 'hi'\"}", "op:generate_word", "op:gen_pdf");
		assertEquals("1", stored("isc_apic_script", 201L, "record_log"));
		assertEquals("记录API调用日志开关：已打开", Journal.last("success"));
		assertTrue(has("open", "\"field\":\"api_script\""));
		assertEquals("msg = 'hi'", view.getModel().getValue("script"));
		assertTrue(Journal.texts("download").get(0).endsWith("sc_hello.docx"));
		// The PDF name is the API's name, an underscore and its number. The Word file uses the
		// number alone.
		assertTrue(Journal.last("download").endsWith("问候_sc_hello.pdf"));
	}

	@Test
	void externalApiChecksItsParamsOnSave() throws Exception {
		// API 901's first input row has a name with a space, so save is refused and nothing is
		// saved.
		FormView view = run("api.json", "apic.ExternalApiFormPlugin", "--entity", "isc_apic_for_external_api", "--pk", "901", "op:save");
		assertEquals("输入分录校验错误：输入参数第1行的参数名不合法：bad name", Journal.last("message"));
		assertTrue(Journal.texts("saved").isEmpty());
		// A valid name lets the save through, and the modify button becomes visible.
		Host.act(view, "set:input_field=q");
		Host.act(view, "op:save");
		assertTrue(has("control", "bar_modify: visible=true"));
		Host.act(view, "op:generate_word");
		assertTrue(Journal.last("download").endsWith("ext_q.docx"));
	}

	@Test
	void extendedScriptApiListHasNoDocsAndTestsPublishedApisOnly() throws Exception {
		// The extended script list refuses documents. Testing row 951 is refused until the API is
		// published from the open platform.
		run("api.json", "ext.ExternalScriptApiListPlugin", "--list", "select:951", "op:gen_pdf", "op:test");
		assertTrue(has("open", "\"message\":\"暂不支持生成文档。\""));
		assertEquals("请在开放平台->第三方接口->API登记,执行启用/禁用操作,将API发布到集成管理,再执行测试。", Journal.last("error"));
	}

	@Test
	void scriptApiTakesManualFlowsAsResources() throws Exception {
		// Picking resource 32 on row 0 is refused because only manually started service flows are
		// allowed. Resource 31 is kept, and the script editor then lists it under manual flows.
		run("api.json", "apic.ScriptApiFormPlugin", "--entity", "isc_apic_script", "--pk", "202", "row:resources=0", "set:res_ref=32",
				"set:res_ref=31", "click:script_btn");
		assertEquals("自定义API仅允许引入“人工启动”类型服务流程资源，请重新选择。", Journal.last("tip"));
		assertTrue(has("open", "依赖资源 - 人工流程"));
	}
}
