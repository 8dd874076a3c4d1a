package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class RPANodeEditorFormPluginTest {
	private static FormView open(String... actions) throws Exception {
		String[] args = new String[actions.length + 6];
		System.arraycopy(new String[] { "--param", "editable=true", "--param", "flow=100", "--param", "proxy_user=zhang" }, 0, args, 0, 6);
		System.arraycopy(actions, 0, args, 6, actions.length);
		return play("sf.RPANodeEditorFormPlugin", args);
	}

	@Test
	void loadsTheNodeFromItsParams() throws Exception {
		FormView view = play("sf.RPANodeEditorFormPlugin", "--param", "rpa_flow=P_INVOICE", "--param", "input={\"amount\":{\"param_type\":"
				+ "\"decimal\",\"param_is_need\":\"true\",\"param_var\":\"$x\"}}", "click:rpa_flow");
		assertEquals("P_INVOICE amount decimal true $x", value(view, "rpa_flow") + " " + value(view, "param_name") + " "
				+ value(view, "param_type") + " " + value(view, "param_is_need") + " " + value(view, "param_var"));
		assertEquals("VIEW", Journal.last("status"));
		assertEquals(null, Journal.last("open"));
	}

	@Test
	void choosesTheProcessOfTheProxyUserThenItsRobot() throws Exception {
		FormView view = open("click:rpa_robot", "click:rpa_flow");
		assertEquals("必须选择一个RPA流程", Journal.last("tip"));
		// the processes the proxy user may run
		java.util.List<?> processes = (java.util.List<?>) Host.shown(view).get(0).getCustomParam("rpa_flow_list");
		assertEquals("1 P_INVOICE 3", processes.size() + " " + ((java.util.Map<?, ?>) processes.get(0)).get("number") + " "
				+ ((java.util.Map<?, ?>) processes.get(0)).get("version"));
		assertEquals("10001", RequestContext.get().getUserId());
		Host.act(view, "close:rpa_flow_list={\"id\":\"71\",\"number\":\"P_INVOICE\",\"version\":\"3\"}");
		assertEquals("71 3 2", value(view, "rpa_flow_id") + " " + value(view, "version") + " " + view.getModel().getEntryRowCount("entryentity"));
		assertEquals("invoice_no 发票号 true", value(view, "param_name") + " " + value(view, "param_desc") + " " + value(view, "param_is_need"));

		// the robot picker lists the process's robots; the one picked comes back
		Host.act(view, "click:rpa_robot");
		FormView robots = Host.act(view, "focus:isc_rpa_robot");
		assertEquals("R-01 一号机器人 licensed", value(robots, "number") + " " + value(robots, "alias") + " " + value(robots, "licstatus"));
		Host.act(robots, "dblcell:entryentity=alias,0");
		assertEquals("一号机器人 81", value(view, "rpa_robot") + " " + value(view, "rpa_robot_id"));

		Host.act(view, "close:rpa_flow_list={\"id\":\"71\",\"number\":\"P_INVOICE\",\"version\":\"9\"}");
		assertEquals("调用RPA微服务获取输入参数失败，原因是：RPA流程（P_INVOICE，版本9）不存在。", Journal.last("tip"));
	}

	@Test
	void confirmsACompleteNode() throws Exception {
		FormView view = open("op:btnok", "set:title=开票", "op:btnok");
		assertEquals("[请填写标题。, RPA流程不能为空。]", Journal.texts("tip").toString());
		Host.act(view, "click:rpa_flow");
		Host.act(view, "close:rpa_flow_list={\"id\":\"71\",\"number\":\"P_INVOICE\",\"version\":\"3\"}");
		Host.act(view, "op:btnok");
		assertEquals("RPA机器人不能为空。", Journal.last("tip"));
		Host.act(view, "click:rpa_robot");
		Host.act(view, "close:rpa_flow_id={\"id\":\"81\",\"alias\":\"一号机器人\"}");
		Host.act(view, "op:btnok");
		assertEquals("必填参数invoice_no的常量与表达式不能同时为空。", Journal.last("tip"));
		Host.act(view, "dblcell:entryentity=param_var,0");
		Host.act(view, "close:get_property={\"key\":\"param_var\",\"full_number\":\"$order.fnumber\"}");
		Host.act(view, "click:output");
		assertEquals("isc_sf_var_selector \"选择变量\" {\"flow_id\":100,\"key\":\"output\"} callback=get_property", Journal.last("open"));
		Host.act(view, "op:btnok");
		String back = Journal.last("return");
		assertTrue(back.contains("rpa_flow=P_INVOICE, rpa_robot=一号机器人, rpa_flow_id=71, rpa_robot_id=81, version=3"), back);
		assertTrue(back.contains("input={invoice_no={") && back.contains("param_var=$order.fnumber"), back);
		assertEquals("isc_sf_rpa_editor", Journal.last("close"));
	}
}
