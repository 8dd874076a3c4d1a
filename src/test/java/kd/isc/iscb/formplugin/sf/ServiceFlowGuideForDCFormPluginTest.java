package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.ServiceFlowGuideByDCFormPluginTest.diagram;
import static kd.isc.iscb.formplugin.sf.ServiceFlowGuideByDCFormPluginTest.guide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class ServiceFlowGuideForDCFormPluginTest {
	private static final String PLUGIN = "sf.ServiceFlowGuideForDCFormPlugin";

	@Test
	@SuppressWarnings("unchecked")
	void generatesTheFlowAndTellsWhatIsLeftToSet() throws Exception {
		FormView view = guide(PLUGIN, "MANUAL", 31, "t34");
		assertEquals("12 12", view.getModel().getEntryRowEntity("schemas", 1).getString("data_source") + " "
				+ view.getModel().getEntryRowEntity("schemas", 1).getString("data_target"));
		Host.act(view, "click:btnok");
		assertEquals("请按要求填写“名称”。", Journal.last("error"));
		Host.act(view, "set:name=编排");
		assertTrue(view.getModel().getValue("number").toString().matches("[A-Za-z][0-9a-f]{31}"));
		Host.act(view, "click:btnok");
		assertTrue(Journal.last("confirm").endsWith("服务流程已生成，请刷新列表并打开流程图的“销售订单（ERP）查询”节点设置过滤条件！"));
		Map<String, Object> nodes = (Map<String, Object>) diagram().get("nodes");
		// each scheme's node names its resource, a start scheme's too
		assertEquals("res_1 res_2", ((Map<String, Object>) ((Map<String, Object>) nodes.get("8")).get("schema")).get("var") + " "
				+ ((Map<String, Object>) ((Map<String, Object>) nodes.get("9")).get("schema")).get("var"));
		Host.act(view, Journal.last("confirm").replaceAll("\\[(\\d+)\\].*", "confirm:$1=OK"));
		assertEquals("isc_sf_guide_for_dc", Journal.last("close"));

		String[][] modes = { { "EVENT", "请刷新列表并打开流程图的“事件触发（销售订单）”节点设置监听事件！" },
				{ "TIMER", "请刷新列表并打开流程图的“开始”和“销售订单（ERP）查询”节点分别设置调度计划和过滤条件！" } };
		for (String[] mode : modes) {
			view = guide(PLUGIN, mode[0], 31);
			Host.act(view, "set:name=n");
			Host.act(view, "click:btnok");
			assertTrue(Journal.last("confirm").endsWith(mode[1]), Journal.last("confirm"));
		}

		Object[][] cases = { { 31, 38 }, { "t35", 32 }, { 45 } };
		String[] errors = { "“销售订单［so］”到“CRM订单［crm_order@dbo］”指定了多个集成方案！", "订单同步启动 是启动方案，只能作为中间环节。",
				"集成对象（双主键）有多字段主键！" };
		for (int i = 0; i < cases.length; i++) {
			view = guide(PLUGIN, "MANUAL", cases[i]);
			Host.act(view, "set:name=n");
			Host.act(view, "click:btnok");
			assertEquals(errors[i], Journal.last("error"));
		}
	}
}
