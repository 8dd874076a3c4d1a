/*
 * Checks the bill data publishing form plugin on new or stored bills from mq.json, opened through
 * MqData. The field entries are filled from the chosen integration object or by picking
 * properties. The number and name are derived from the topic. Script fields round-trip through the
 * script editor. An enabled bill must be disabled before it saves. `fields` flattens the field
 * entries into space-separated `field:description` pairs for comparison.
 */
package kd.isc.iscb.formplugin.mq;

import static kd.isc.iscb.formplugin.mq.MqData.act;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The bill data publishing form (AbstractBillDataFormPlugin, AbstractMqFormPlugin): fields, name, scripts, disable to save. */
class BillDataFormPluginTest {
	/**
	 * An empty entry gives an empty string, because the trailing space is trimmed.
	 */
	private static String fields(FormView view) {
		StringBuilder sb = new StringBuilder();
		view.getModel().getEntryEntity("fields").forEach(r -> sb.append(r.getString("field")).append(':')
				.append(r.getString("description")).append(' '));
		return sb.toString().trim();
	}

	@Test
	void fieldsOfTheIntegrationObject() throws Exception {
		MqData.start(1);
		// With no integration object chosen, auto fill and the cell double-click each give their
		// own tip, which differ slightly.
		FormView view = act(MqData.bill("isc_mq_bill_data_pub", null, "mq.AbstractBillDataFormPlugin"), "op:auto_fill",
				"confirm:auto_fill=Yes", "dblcell:fields=field,0");
		assertEquals("请先选择集成对象!", Journal.texts("tip").get(0));
		assertEquals("请先选择集成对象", Journal.last("tip"));
		// Answering No to auto fill leaves the entries empty.
		act(view, "set:meta_data=501", "op:auto_fill", "confirm:auto_fill=No");
		assertEquals("", fields(view));
		act(view, "op:auto_fill", "confirm:auto_fill=Yes");
		assertEquals("number:编码 phone:电话", fields(view));
		// Double-clicking row 1 opens the property tree with the row, the object id 501 and
		// callback `get_property`.
		act(view, "dblcell:fields=field,1");
		assertEquals("isc_meta_property_tree \"选择对象属性\" {\"$row\":1,\"id\":501,\"operation\":\"batch_add\",\"$type\":\"field\"}"
				+ " callback=get_property", Journal.last("open"));
		// The callback's `$row` of 1 makes the picked property replace row 1, so `phone` becomes
		// `name`.
		act(view, "close:get_property=[{\"$row\":1,\"full_number\":\"name\",\"number\":\"name\",\"name\":\"名称\",\"data_type\":\"string\"}]");
		assertEquals("number:编码 name:名称", fields(view));
	}

	@Test
	void nameAndNumberFromTheTopic() throws Exception {
		MqData.start(1);
		FormView view = act(MqData.bill("isc_mq_bill_data_pub", null, "mq.AbstractBillDataFormPlugin"), "set:message_queue=911");
		String number = (String) view.getModel().getValue("number");
		// The number is `pub1_` plus 16 characters. The name swaps the number's first four
		// characters for the topic's name and keeps the rest.
		assertTrue(number.matches("pub1_[G-Za-z0-9][0-9a-z]{15}"), number);
		assertEquals("发布1" + number.substring(4), view.getModel().getValue("name"));
	}

	@Test
	void scriptsAreEditedInTheScriptEditor() throws Exception {
		MqData.start(1);
		// Parameters are compared as parsed JSON, so key order does not matter.
		FormView view = act(MqData.bill("isc_mq_bill_data_pub", 941, "mq.AbstractBillDataFormPlugin"), "click:btn_format_script");
		java.util.List<kd.bos.form.FormShowParameter> shown = kd.bos.host.Host.shown(view);
		assertEquals("isc_script_editor_new", shown.get(0).getFormId());
		assertEquals(com.alibaba.fastjson.JSON.parseObject("{\"billStatus\":\"EDIT\",\"field\":\"format_script\",\"remark\":\"格式化\","
				+ "\"plugin_name\":\"isc_mq_bill_data_pub_reader\",\"env\":\"mq_format_script\",\"script\":\"return data;\"}"),
				com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(shown.get(0).getCustomParams())));
		// Only the callback for `format_script` changes the model: its remark goes to
		// `format_script` and its script to `format_script_tag`. The callback for `other` leaves
		// them alone.
		act(view, "close:get_mq_script={\"field\":\"format_script\",\"remark\":\"r\",\"script\":\"return 1;\"}",
				"close:get_mq_script={\"field\":\"other\",\"remark\":\"x\"}");
		assertEquals("r", view.getModel().getValue("format_script"));
		assertEquals("return 1;", view.getModel().getValue("format_script_tag"));
	}

	@Test
	void anEnabledBillIsDisabledBeforeItIsSaved() throws Exception {
		MqData.start(1);
		// Bill 971 is enabled, so saving asks to disable first and nothing is saved yet.
		FormView view = act(MqData.bill("isc_call_api_by_mq", 971, "apic.CallApiByMqFormPlugin"), "op:save");
		assertEquals("[disable] 禁用后才能保存，是否禁用？", Journal.last("confirm"));
		assertEquals(0, Journal.texts("saved").size());
		// After Yes the stored flag is `0` and two save entries appear.
		act(view, "confirm:disable=Yes", "op:save");
		assertEquals("0", Store.get("isc_call_api_by_mq", 971).getString("enable"));
		assertEquals(2, Journal.texts("saved").size());
	}
}
