package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class WebApiEditorFormPluginTest {
	static final String CONFIG = "webapi_config={\"title\":\"查订单\",\"webapi\":\"api\",\"urlParams\":{\"id\":{\"param_var\":\"$order.fid\"},"
			+ "\"lang\":{\"param_fixed_value\":\"en\"}},\"reqHeader\":{},\"reqBody\":{},\"respBody\":{\"data\":{\"resp_body_var\":\"$r\"}}}";

	private static String row(FormView view, String entry, int row, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			sb.append(view.getModel().getEntryRowEntity(entry, row).get(f)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void fillsTheParamsOfTheApiWithItsPresetsAndTheNodesValues() throws Exception {
		FormView view = play("sf.WebApiEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", "--param", CONFIG);
		assertEquals("查订单 api", value(view, "title") + " " + value(view, "webapi"));
		assertEquals("id true $order.fid null", row(view, "url_params", 0, "param_name", "param_need", "param_var", "param_fixed_value"));
		assertEquals("lang false null zh", row(view, "url_params", 1, "param_name", "param_need", "param_var", "param_fixed_value"));
		assertEquals("token $token|null", row(view, "req_header", 0, "header_name", "header_var") + "|" + row(view, "req_header", 1, "header_var"));
		assertEquals(1, view.getModel().getEntryRowCount("req_body"));
		assertEquals("data object $r", row(view, "resp_body", 0, "resp_body_name", "resp_body_data_type", "resp_body_var"));
		assertTrue(Journal.texts("control").contains("url_params: setRowStyle[[1], #F5F5F5]"));
		assertTrue(Journal.texts("control").contains("header_var[0]: enabled=false"));

		Host.act(view, "set:webapi=");
		assertEquals(0, view.getModel().getEntryRowCount("url_params") + view.getModel().getEntryRowCount("resp_body"));
		Host.act(view, "click:view");
		assertEquals("请选择一个webapi", Journal.last("tip"));
		view.getFormShowParameter().getCustomParams().remove("webapi_config");
		Host.act(view, "set:webapi=api");
		assertEquals("null 2", row(view, "url_params", 0, "param_var") + " " + view.getModel().getEntryRowCount("url_params"));
		Host.act(view, "click:view");
		assertEquals("isc_apic_webapi pk=61 {\"disable_view_trace\":false}", Journal.last("open"));
	}

	@Test
	void aResultNotFormattedIsOneRow() throws Exception {
		FormView view = play("sf.WebApiEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", "--param",
				"webapi_config={\"webapi\":\"api\",\"respBody\":{\"$result\":{\"resp_body_var\":\"$raw\"}}}");
		view.getModel().setValue("webapi", null);
		kd.bos.dataentity.entity.DynamicObject api = kd.bos.host.Store.get("isc_apic_webapi", 61L);
		api.set("need_format_result", false);
		kd.bos.host.Store.save(api);
		view.getModel().setValue("webapi", "api");
		assertEquals("$result string api接口返回的原始结果 $raw", row(view, "resp_body", 0, "resp_body_name", "resp_body_data_type", "resp_body_desc", "resp_body_var"));
	}

	@Test
	void returnsTheConfigOfTheCall() throws Exception {
		FormView view = play("sf.WebApiEditorFormPlugin", "--param", "editable=true", "--param", "flow=100", "--param", CONFIG,
				"row:req_header=1", "click:header_var", "close:get_property={\"key\":\"header_var\",\"full_number\":\"$trace\"}",
				"click:wait_for_premise", "close:wait_for_premise={\"script_text\":\"true\"}", "op:returndata");
		String back = Journal.last("return");
		assertTrue(back.contains("trace={header_need=true, header_desc=追踪, header_fixed_value=null, header_var=$trace}"), back);
		assertTrue(back.contains("webapiId=61") && back.contains("description=查询订单") && back.contains("wait_for_premise=true"), back);
		assertEquals("true", value(view, "wait_for_premise"));

		// read only: the rows the node keeps, and any operation closes
		view = play("sf.WebApiEditorFormPlugin", "--param", "editable=false", "--param", "released_id=110", "--param", CONFIG, "op:x");
		assertEquals("lang en VIEW", row(view, "url_params", 1, "param_name", "param_fixed_value") + " " + Journal.last("status"));
		assertTrue(Journal.texts("control").contains("webapi: items=[api=查询订单(api)]"));
		assertEquals("isc_sf_web_api_editor", Journal.last("close"));
	}
}
