package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class ServiceFlowEventParamFormPluginTest {
	private static FormView open(long meta, String... actions) throws Exception {
		String[] args = new String[actions.length + 6];
		System.arraycopy(new String[] { "--param", "meta=" + meta, "--param", "flow_id=100", "--param",
				"node={\"selector_entry\":[{\"field\":\"fnumber\"},{\"field\":\"lines.fqty\"}]}" }, 0, args, 0, 6);
		System.arraycopy(actions, 0, args, 6, actions.length);
		return play("sf.ServiceFlowEventParamFormPlugin", args);
	}

	private static String filter(FormView view) {
		return value(view, "field") + " " + value(view, "description") + " " + value(view, "data_type");
	}

	@Test
	void filtersByTheNumberOfTheObjectElseItsId() throws Exception {
		FormView view = open(21);
		assertEquals("fnumber 单号 VARCHAR", filter(view));
		assertEquals(100L, ((kd.bos.dataentity.entity.DynamicObject) value(view, "flow")).getPkValue());
		assertEquals("code 编码 VARCHAR", filter(open(22)));
		assertEquals("id null null", filter(open(24)));
		assertEquals(0, open(25).getModel().getEntryRowCount("filters"));
		play("sf.ServiceFlowEventParamFormPlugin");
		assertEquals("集成对象ID为空", Journal.last("tip"));

		view = open(21, "click:field", "close:get_field={\"number\":\"fid\",\"data_type\":\"BIGINT\",\"name\":\"ID\"}");
		assertEquals("isc_meta_properties \"选择元数据属性\" {\"id\":21,\"$type\":\"field\"} callback=get_field", Journal.texts("open").get(0));
		assertEquals("fid ID BIGINT", filter(view));
	}

	@Test
	void startingTheFlowNeedsAFilterAndALicence() throws Exception {
		open(25, "op:start_flow");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"过滤条件分录至少配置一行。\""));
		open(21, "set:value=SO-7", "op:start_flow");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"当前资源未获得许可，不能使用连接（1）。\""), Journal.last("open"));
		assertEquals(null, Journal.last("return"));
	}
}
