package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.acts;
import static kd.isc.iscb.formplugin.sf.SfData.context;
import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class SfEditVarFormPluginTest {
	@Test
	void showsAVariableOfTheInstance() throws Exception {
		FormView view = play("sf.SfEditVarFormPlugin", "--param", "proc_inst_id=201", "set:var=order");
		assertEquals("var: items=[x=数量(x), order=订单(order)]", Journal.texts("control").get(0));
		assertEquals("isc_metadata_schema 订单 21", value(view, "var_category") + " " + value(view, "var_desc") + " "
				+ ((kd.bos.dataentity.entity.DynamicObject) value(view, "var_type")).getPkValue());
		assertEquals("{\n\t\"fid\":7,\n\t\"fnumber\":\"SO-7\"\n}", value(view, "var_value"));
		Host.act(view, "set:var=x");
		assertEquals("isc_type_simple_value null 41", value(view, "var_category") + " " + value(view, "var_value") + " "
				+ ((kd.bos.dataentity.entity.DynamicObject) value(view, "var_type")).getPkValue());
		assertEquals(Timestamp.valueOf("2024-01-02 10:00:00"), kd.isc.iscb.util.dt.D.t(value(view, "last_update_time")));
		Host.act(view, "click:var_value");
		assertEquals("ide_largertextedit \"变量值\" {\"largeTextValue\":\"null\"} callback=setVal", Journal.last("open"));
	}

	@Test
	void updatesTheVariableOfAFailedInstanceOnly() throws Exception {
		FormView view = play("sf.SfEditVarFormPlugin", "--param", "proc_inst_id=201", "set:var=x", "click:var_value",
				"close:setVal=\"7\"", "op:update");
		assertEquals("变量值修改成功", Journal.last("success"));
		assertEquals("7", ((java.util.Map<?, ?>) context(201).get("variables")).get("x"));
		assertTrue(value(view, "last_update_time").toString().compareTo("2024-01-03") > 0);

		// the link x > 0 holds now: the retried instance passes the start and fails at the script
		BillShowParameter p = new BillShowParameter();
		p.setFormId("isc_sf_proc_inst");
		p.setPkId(201L);
		Host.act(Host.open(p, List.of("sf.ProcessInstFormPlugin")), "op:retry");
		assertEquals("{\"1\":{\"state\":\"complete\"},\"2\":{\"state\":\"Failed\"}}", acts(201));

		// changed meanwhile: the time seen is older than the instance's
		view.getModel().setValue("last_update_time", Timestamp.valueOf("2024-01-02 10:00:00"));
		Host.act(view, "op:update");
		assertEquals("流程实例已被修改，请重新打开后再修改变量。", Journal.texts("control").stream().filter(t -> t.startsWith("message: text="))
				.reduce((a, b) -> b).get().substring("message: text=".length()));

		play("sf.SfEditVarFormPlugin", "--param", "proc_inst_id=203", "set:var=x", "op:update");
		assertEquals("只有失败状态的流程才允许修改变量", Journal.last("tip"));
	}
}
