package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.row;
import static kd.isc.iscb.formplugin.sf.SfData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class ServiceFlowFormPluginTest {
	private static FormView bill(Object pk, String... actions) throws Exception {
		String[] args = new String[actions.length + (pk == null ? 2 : 4)];
		System.arraycopy(pk == null ? new String[] { "--entity", "isc_service_flow" }
				: new String[] { "--entity", "isc_service_flow", "--pk", pk.toString() }, 0, args, 0, pk == null ? 2 : 4);
		System.arraycopy(actions, 0, args, args.length - actions.length, actions.length);
		return play("sf.ServiceFlowFormPlugin", args);
	}

	/** Adds a resource row (alias given, or none) referencing the row of the category. */
	private static void resource(FormView view, String category, Object ref, String alias) {
		Host.act(view, "op:newresource");
		Host.act(view, "set:res_category=" + category);
		if (alias != null) {
			Host.act(view, "set:res_alias=" + alias);
		}
		Host.act(view, "set:res_ref=" + ref);
	}

	private static String sources(FormView view) {
		StringBuilder sb = new StringBuilder();
		view.getModel().getEntryEntity("resources").forEach(r -> sb.append(r.get("res_source_text")).append('|'));
		return sb.toString();
	}

	@Test
	void aCopyStartsAsANewVersionInTheCategoryGiven() throws Exception {
		FormView view = bill(100, "--param", "iscopy=true", "--param", "classification_id=5");
		assertEquals("0 false 0 订单", value(view, "version") + " " + value(view, "is_released") + " " + value(view, "enable") + " "
				+ ((DynamicObject) value(view, "classification")).getString("name"));
	}

	@Test
	void showsTheSystemsOfEachResource() throws Exception {
		FormView view = bill(null);
		Object[][] rows = { { "isc_data_copy", 31 }, { "isc_data_copy_trigger", 35 }, { "isc_user_defined_event", 40 },
				{ "isc_apic_webapi", 61 }, { "isc_value_conver_rule", 51 }, { "isc_mq_subscriber", 36 }, { "isc_data_comp", 39 } };
		for (Object[] r : rows) {
			resource(view, (String) r[0], r[1], r[1].equals(36) ? "mine" : null);
		}
		assertEquals("ERP；　CRM|ERP；　集成云|集成云|ERP|ERP；　CRM|ERP|ERP；　CRM|", sources(view));
		assertTrue(view.getModel().getEntryRowEntity("resources", 0).getString("res_alias").matches("[A-Za-z][0-9a-f]{15}"));
		assertEquals("mine", view.getModel().getEntryRowEntity("resources", 5).getString("res_alias"));
		Host.act(view, "set:res_category=isc_mq_publisher");
		assertTrue(sources(view).endsWith("|ERP|null|"));

		DynamicObject copy = Store.get("isc_data_copy", 31L);
		copy.set("data_target", 13L);
		Store.save(copy);
		Host.act(view, "op:refresh_flow");
		assertTrue(sources(view).startsWith("ERP；　集成云|ERP；　集成云|集成云|ERP|"));
		assertEquals("刷新成功!", Journal.last("success"));
	}

	@Test
	void anObjectVariableBringsItsObjectAsResource() throws Exception {
		FormView view = bill(null, "op:newvariable", "set:var_category=isc_metadata_schema", "set:var_type=22", "op:newvariable",
				"set:var_category=isc_metadata_schema", "set:var_type=22", "set:var_type=24");
		DynamicObject v = view.getModel().getEntryRowEntity("variables", 0);
		assertEquals("CRM订单 12", v.getString("var_desc") + " " + v.getString("var_source"));
		StringBuilder res = new StringBuilder();
		view.getModel().getEntryEntity("resources").forEach(r -> res.append(r.getString("res_alias")).append(' ').append(r.get("res_source_text")).append('|'));
		assertEquals("r_crm_order CRM|r_api_order ERP|", res.toString());
	}

	@Test
	void theStartModeSetsTheStartNode() throws Exception {
		FormView view = bill(100, "set:init_mode=TIMER");
		assertTrue(value(view, "define_json_tag").toString().contains("\"type\":\"TimerStarter\""));
		Host.act(view, "set:init_mode=EVENT");
		assertTrue(value(view, "define_json_tag").toString().contains("\"type\":\"EventStarter\""));
	}

	@Test
	void savesOnlyAConsistentFlow() throws Exception {
		FormView view = bill(null, "set:number=T", "set:name=T");
		resource(view, "isc_data_copy", 31, "a");
		resource(view, "isc_data_copy", 31, "b");
		Host.act(view, "op:save");
		assertTrue(Journal.last("open").contains("\"detail\":\"流程重复引入了相同资源，会对流程带来不良影响，请进行调整\\r\\n【依赖资源】分录中:\\r\\n第1,2行引入了相同的资源"));
		List<String> tips = List.of("依赖资源的别名中有a重复，请修改！", "流程变量的变量名中有v重复，请修改！",
				"依赖资源第2行别名命名不规范，别名只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'2b'",
				"启动方式为事件触发的服务流程至少配置一个集成对象类型的资源", "子流程内存在流程终止节点，禁止复制。", "子流程至少有一个输入变量。", "子流程内不允许引用子流程资源。");
		String[][] steps = { { "set:res_ref=32", "set:res_alias=a" }, { "set:res_alias=2b", "op:newvariable", "set:var_name=v", "op:newvariable", "set:var_name=v" },
				{ "set:var_name=w" }, { "set:res_alias=b", "set:init_mode=EVENT", "set:var_category=isc_metadata_schema", "set:var_type=24",
						"row:resources=2", "set:res_category=isc_data_copy", "set:res_ref=33" },
				{ "set:init_mode=SUB_FLOW", "set:define_json_tag={\"nodes\":{\"1\":{\"type\":\"SubFlowStarter\"},\"2\":{\"type\":\"EndTermination\"}}}" },
				{ "set:define_json_tag={\"nodes\":{\"1\":{\"type\":\"SubFlowStarter\"}}}" }, { "set:is_input_param=true", "op:newresource",
						"set:res_category=isc_service_flow", "set:res_alias=c", "set:res_ref=101" } };
		for (int i = 0; i < steps.length; i++) {
			for (String a : steps[i]) {
				Host.act(view, a);
			}
			Host.act(view, "op:save");
			assertEquals(tips.get(i), Journal.last("tip"));
			Journal.clear();
		}
		Host.act(view, "set:res_ref=100");
		Host.act(view, "op:save");
		assertEquals("SUB_FLOW false", row("isc_service_flow", (Long) value(view, "id")).getString("init_mode") + " " + value(view, "is_released"));
		assertEquals("init_mode: enabled=false", Journal.last("control"));
	}

	@Test
	void anEnabledFlowIsDisabledBeforeItIsSaved() throws Exception {
		FormView view = bill(100, "op:save", "confirm:disable_flow=No");
		assertEquals("[disable_flow] 服务流程已启用，是否禁用？", Journal.last("confirm"));
		assertTrue(Journal.texts("saved").isEmpty());
		Host.act(view, "confirm:disable_flow=Yes");
		assertEquals("已禁用成功，请再次尝试保存!", Journal.last("success"));
		assertEquals("0 false", row("isc_service_flow", 100).getString("enable") + " " + value(view, "enable"));
		try (Connection cn = TX.getConnection("ISCB", true, new String[1]); ResultSet rs = cn.createStatement()
				.executeQuery("select fenable from t_isc_service_flow where fid = 100")) {
			assertTrue(rs.next() && "0".equals(rs.getString(1)));
		}
		Host.act(view, "op:save");
		assertEquals("isc_service_flow#100", Journal.last("saved").substring(0, 20));
	}

	@Test
	void opensTheDesignerAndTheDigestTemplate() throws Exception {
		bill(null, "op:service_flow_editor");
		assertEquals("请保存后再操作！", Journal.last("tip"));
		FormView view = bill(100, "op:service_flow_editor", "click:proc_digest");
		assertEquals("isc_service_flow_editor \"流程图\" {\"ENTITY\":\"isc_service_flow\",\"editable\":true,\"flow\":100}", Journal.texts("open").get(0));
		assertTrue(Journal.last("open").matches("isc_digest_text \"摘要模板\" \\{\"tips\":\"“流程摘要模板”用于提取流程中的关键内容.*\"} callback=proc_digest"));
		Host.act(view, "close:proc_digest={\"script_text\":\"#{x}\"}");
		assertEquals("#{x}", value(view, "proc_digest"));
	}
}
