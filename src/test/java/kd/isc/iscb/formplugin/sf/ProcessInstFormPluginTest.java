package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.acts;
import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.except.IscBizException;

class ProcessInstFormPluginTest {
	private static FormView open(long pk, String... actions) throws Exception {
		String[] args = new String[actions.length + 4];
		System.arraycopy(new String[] { "--entity", "isc_sf_proc_inst", "--pk", String.valueOf(pk) }, 0, args, 0, 4);
		System.arraycopy(actions, 0, args, 4, actions.length);
		return play("sf.ProcessInstFormPlugin", args);
	}

	@Test
	void showsMicroProgramsLogAndDiagram() throws Exception {
		FormView view = open(202, "op:show_log", "op:view_diagram");
		assertTrue(String.valueOf(SfData.value(view, "micro_program_tag")).contains("2 [Script] 处理订单\n  -NORMAL-> 3\n  -NORMAL-> 4\n"));
		List<String> opened = Journal.texts("open");
		assertEquals("list isc_sf_proc_log filter=[proc_inst = 202]", opened.get(0));
		assertTrue(opened.get(1).startsWith("isc_service_flow_editor \"SF_ORDER_202\""), opened.get(1));
		assertTrue(opened.get(1).contains("\"proc_inst_id\":202") && opened.get(1).contains("\"acts\":{\"1\":{\"state\":\"complete\"},\"2\":{\"state\":\"Failed\"}}"));

		Store.delete("isc_service_flow_r", 110L);
		BillShowParameter p = new BillShowParameter();
		p.setFormId("isc_sf_proc_inst");
		p.setPkId(202L);
		view = Host.open(p, List.of("sf.ProcessInstFormPlugin"));
		assertTrue(String.valueOf(SfData.value(view, "micro_program_tag")).startsWith("获取微流程失败，原因：kd.isc.iscb.util.except.IscBizException: 服务流程发布版本(0)不存在。"));

		BeforeClosedEvent close = new BeforeClosedEvent(view);
		view.getPlugins().get(0).beforeClosed(close);
		assertFalse(close.isCheckDataChange());
	}

	@Test
	void retriesAndTerminatesThroughTheEngine() throws Exception {
		FormView view = open(202, "op:retry");
		assertEquals("Failed", row("isc_sf_proc_inst", 202).getString("state"));
		assertEquals(List.of("流程已重试。", "节点处理订单(2)的类型(Script)需要服务流程引擎执行。"), Journal.texts("saved").stream()
				.filter(s -> s.startsWith("isc_sf_proc_log")).map(s -> s.replaceAll(".*message=(.*?), created_time.*", "$1")).toList());
		Host.act(view, "op:terminate");
		assertEquals("Terminated", row("isc_sf_proc_inst", 202).getString("state"));
		assertEquals("流程实例(SF_ORDER_202)的状态为Terminated，只有失败的流程实例可以处理。",
				assertThrows(IscBizException.class, () -> Host.act(view, "op:retry")).getMessage());
		assertEquals("流程实例(SF_ORDER_202)已结束，不能撤销。", assertThrows(IscBizException.class, () -> Host.act(view, "op:terminate")).getMessage());

		// the creator (1002) retries instance 201; the user's own context comes back
		open(201, "op:creator_retry");
		assertEquals(1002L, row("isc_sf_proc_inst", 201).getLong("modifier"));
		assertEquals("{\"1\":{\"state\":\"Failed\"}}", acts(201));
		assertEquals("10001", RequestContext.get().getUserId());
		open(201, "op:retry");
		assertEquals(10001L, row("isc_sf_proc_inst", 201).values().get("modifier"));
	}
}
