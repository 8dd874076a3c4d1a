/*
 * Checks process-instance handling: the micro-program tag, log and diagram links, retry,
 * terminate, variable editing, ignoring and jumping from failed nodes, and the exported pictures.
 * Actions run in-process, so a Script or notice node reached there fails, and the tests read that
 * back through state, row and acts.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/** A process instance, its log, its picture and what the user does with it: retry, terminate, edit, ignore, jump. */
class ProcessInstanceTest extends SfTest {
	/**
	 * The activity state used inside the expected acts JSON.
	 */
	static final String COMPLETE = "{\"state\":\"complete\"}";

	private static FormView inst(long pk, String... actions) {
		return play("sf.ProcessInstFormPlugin", with(new String[] { "--entity", "isc_sf_proc_inst", "--pk", "" + pk }, actions));
	}

	private static FormView edit(long pk, String... actions) {
		return play("sf.SfEditVarFormPlugin", with(new String[] { "--param", "proc_inst_id=" + pk }, actions));
	}

	/**
	 * Each given activity id becomes a row titled t in the jump dialog for instance 202.
	 */
	private static FormView jump(String... acts) {
		return dialog("isc_sf_jump", "sf.SfJumpFormPlugin", "proc_inst_id", 202L, "act_list", Stream.of(acts).map(a -> Map.of("id", a, "title", "t")).toList());
	}

	@Test
	void showsMicroProgramsLogAndDiagram() {
		FormView view = inst(202, "op:show_log", "op:view_diagram");
		// Node 2 lists its two normal links, to 3 and to 4.
		assertTrue(value(view, "micro_program_tag").toString().contains("2 [Script] 处理订单\n  -NORMAL-> 3\n  -NORMAL-> 4\n"));
		assertEquals("list isc_sf_proc_log filter=[proc_inst = 202]", Journal.texts("open").get(0));
		assertTrue(last("open").startsWith("isc_service_flow_editor \"SF_ORDER_202\" ") && last("open").contains("\"proc_inst_id\":202"));
		// Closing does not check for data changes, so it never prompts.
		BeforeClosedEvent close = new BeforeClosedEvent(view);
		view.getPlugins().get(0).beforeClosed(close);
		assertFalse(close.isCheckDataChange());

		// The time-filter param becomes the created_time column filter. Both actions on log 301
		// lead to instance 202.
		play("sf.ServiceFlowLogListPlugin", "--list", "--param", "sf_proc_inst_time_filter=[\"2024-01-01\"]", "select:301", "op:view_diagram",
				"op:view_flow_inst");
		assertEquals("filtercontainerap: columns=[created_time=[\"2024-01-01\"], level]", Journal.texts("control").get(0));
		assertTrue(Journal.texts("open").get(0).contains("\"proc_inst_id\":202"));
		assertEquals("list isc_sf_proc_inst filter=[id = 202]", last("open"));

		// After released flow 110 is deleted, the tag shows the failure and its reason instead of
		// the program.
		Store.delete("isc_service_flow_r", 110L);
		assertTrue(value(bill("sf.ProcessInstFormPlugin", "isc_sf_proc_inst", 202L), "micro_program_tag").toString()
				.startsWith("获取微流程失败，原因：kd.isc.iscb.util.except.IscBizException"));
	}

	@Test
	void retriesAndTerminatesThroughTheEngine() {
		// Retry runs node 2, a Script node, which fails again with its reason.
		FormView view = inst(202, "op:retry");
		assertEquals("Failed 节点处理订单(2)的类型(Script)需要服务流程引擎执行。", state(202) + " "
				+ row("isc_sf_proc_inst", 202).getString("error_msg"));
		act(view, "op:terminate");
		assertEquals("Terminated", state(202));
		// Once terminated, the instance can be neither retried nor terminated again.
		assertTrue(assertThrows(IscBizException.class, () -> act(view, "op:retry")).getMessage().contains("状态为Terminated，只有失败的流程实例可以处理"));
		assertTrue(assertThrows(IscBizException.class, () -> act(view, "op:terminate")).getMessage().endsWith("已结束，不能撤销。"));

		// the creator (1002) retries; the user's own context comes back
		inst(201, "op:creator_retry");
		// The retry is recorded as made by 1002, and activity 1 is still Failed.
		assertEquals(1002L, row("isc_sf_proc_inst", 201).getLong("modifier"));
		assertEquals("10001 {\"1\":{\"state\":\"Failed\"}}", RequestContext.get().getUserId() + " " + acts(201));
	}

	@Test
	void editsAVariableOfAFailedInstance() {
		// Choosing order shows its schema 21 and its value as pretty JSON.
		FormView view = edit(201, "set:var=order");
		assertEquals("var: items=[x=数量(x), order=订单(order)]", Journal.texts("control").get(0));
		assertEquals("isc_metadata_schema 订单 21 {\n\t\"fid\":7,\n\t\"fnumber\":\"SO-7\"\n}", values(view, "var_category", "var_desc", "var_type", "var_value"));
		act(view, "set:var=x", "click:var_value");
		assertEquals("isc_type_simple_value null 41 2024-01-02 10:00:00", values(view, "var_category", "var_value", "var_type", "last_update_time"));
		assertEquals("ide_largertextedit \"变量值\" {\"largeTextValue\":\"null\"} callback=setVal", last("open"));
		// The dialog's 7 is written into the instance's context.
		act(view, "close:setVal=\"7\"", "op:update");
		assertEquals("变量值修改成功 true", last("success") + " " + row("isc_sf_proc_inst", 201).getString("context_tag").contains("\"x\":\"7\""));
		// x > 0 now: retried, it passes the start and fails at the script
		act(bill("sf.ProcessInstFormPlugin", "isc_sf_proc_inst", 201L), "op:retry");
		assertEquals("{\"1\":" + COMPLETE + ",\"2\":{\"state\":\"Failed\"}}", acts(201));

		FormView stale = edit(202, "set:var=x");
		// Setting a time earlier than the stored one makes the update refuse the stale editor.
		stale.getModel().setValue("last_update_time", Timestamp.valueOf("2024-01-01 00:00:00"));
		act(stale, "op:update");
		assertEquals("流程实例已被修改，请重新打开后再修改变量。", error());
		// Instance 203 is not Failed, so editing is refused.
		edit(203, "set:var=x", "op:update");
		assertEquals("只有失败状态的流程才允许修改变量", last("tip"));
	}

	@Test
	void ignoresFailedNodes() {
		FormView view = play("sf.SfIgnoreFormPlugin", "--parent", "isc_service_flow_editor", "--param", "proc_inst_id=202", "--param",
				"act_list=[{\"id\":\"2\",\"title\":\"处理订单\"}]", "op:select");
		// Select without a row gives a tip. Answering No keeps 202 Failed, while Yes marks 2
		// ignored, runs on through 3 and completes the instance.
		assertEquals("请选择需要忽略的节点 2 处理订单", last("tip") + " " + values(view, "actid", "act_title"));
		act(view, "row:entryentity=0", "op:select", "confirm:ignoreActs=No");
		assertTrue(last("confirm").startsWith("[ignoreActs] 若所选失败节点中存在变量赋值操作"));
		assertEquals("Failed", state(202));
		act(view, "confirm:ignoreActs=Yes");
		assertEquals("Complete {\"1\":" + COMPLETE + ",\"2\":{\"state\":\"ignored\"},\"3\":" + COMPLETE + "}", row("isc_sf_proc_inst", 202)
				.getString("state") + " " + acts(202));
		assertEquals("忽略成功,请稍后刷新流程图 isc_sf_ignore", last("success") + " " + last("close"));

		// Instance 202 is already Complete, so a second ignore fails.
		act(dialog("isc_sf_ignore", "sf.SfIgnoreFormPlugin", "proc_inst_id", 202L, "act_list", List.of(Map.of("id", "2"))), "row:entryentity=0",
				"op:select", "confirm:ignoreActs=Yes");
		assertTrue(error().contains("状态为Complete"));
	}

	@Test
	void jumpsFromAFailedNode() {
		play("sf.ProcessInstFormPlugin", "--entity", "isc_sf_proc_inst", "--pk", "202");
		FormView view = act(jump("2"), "set:tar_nodes=3", "set:src_act=");
		// Source 2 offers its successors, 3 and 4. Clearing the source clears the chosen target.
		assertEquals("tar_nodes: items=[3=结束, 4=通知]", Journal.texts("control").get(1));
		assertNull(value(view, "tar_nodes"));
		// With source 1 only node 2 is offered, and the earlier 3 is dropped.
		FormView other = act(jump("2", "1"), "set:tar_nodes=3", "set:src_act=1");
		assertEquals("null 2=处理订单", value(other, "tar_nodes") + " " + Sf.items(other, "tar_nodes"));
		act(view, "set:src_act=2", "op:jump", "confirm:jumpNode=Yes");
		assertEquals("请选择要跳转的节点", last("tip"));
		act(view, "set:tar_nodes=4", "op:jump", "confirm:jumpNode=Yes");
		assertEquals("跳转成功,请稍后刷新流程图", last("success"));
		// the notice node fails (it needs the real engine), and has no normal link out
		assertEquals("{\"1\":" + COMPLETE + ",\"2\":{\"state\":\"jumped\"},\"4\":{\"state\":\"Failed\"}}", acts(202));
		jump("4");
		assertEquals("没有找到能进行跳转的后继节点", last("message"));
		// Node 2 was jumped, so it can no longer be jumped from.
		act(jump("2"), "set:tar_nodes=3", "op:jump", "confirm:jumpNode=Yes");
		assertEquals("节点(2)不是失败的节点。", error());
	}

	private static BufferedImage picture(String name, String size) throws Exception {
		// The download entry holds the file URI, then the name, size and byte count. The count
		// must match the file on disk.
		String d = last("download");
		File file = new File(URI.create(d.substring(0, d.indexOf(' '))));
		assertTrue(d.endsWith("/" + name + " (" + size + ", " + file.length() + " bytes)"), d);
		return ImageIO.read(file);
	}

	@Test
	void drawsThePictures() throws Exception {
		inst(202, "op:view_diagram", "picture:isc_service_flow_editor");
		BufferedImage img = picture("订单处理-SF_ORDER_202-版本号2.png", "600x445");
		// nodes complete (green), failed (red), not run; links passed (blue), not passed (grey)
		int[][] points = { { 30, 0x247B24 }, { 180, 0xFF0000 }, { 330, 0 }, { 130, 0x5582F3 }, { 280, 0xC0C0C0 } };
		for (int[] p : points) {
			// Masking with 0xFFFFFF drops the alpha byte before the compare.
			assertEquals(p[1], img.getRGB(150, p[0]) & 0xFFFFFF);
		}
		inst(204, "op:view_diagram", "picture:isc_service_flow_editor");
		assertEquals(0xFFC800, picture("订单处理-SF_ORDER_204-版本号2.png", "600x445").getRGB(150, 180) & 0xFFFFFF); // suspended: orange

		FormView view = play("sf.ServiceFlowFormPlugin", "--entity", "isc_service_flow", "--pk", "100", "picture:isc_service_flow_editor");
		// A design-time picture is named with 设计期 instead of the instance and version.
		assertEquals(0x5582F3, picture("订单处理-SF_ORDER-设计期.png", "300x295").getRGB(150, 30) & 0xFFFFFF);
		Map<String, Map<String, Object>> define = Json.toObject(value(view, "define_json_tag").toString());
		// The new block starts at y 350 and ends at 395. The picture grows from 295 to 445 high.
		define.get("nodes").put("4", Json.toObject("{\"id\":\"4\",\"type\":\"Block\",\"title\":\"块\",\"coordinate\":{\"x\":100,\"y\":350,\"width\":200,\"height\":45}}"));
		view.getModel().setValue("define_json_tag", Json.toString(define));
		act(view, "picture:isc_service_flow_editor");
		picture("订单处理-SF_ORDER-设计期.png", "300x445");
		// The full picture is 450x905.
		act(view, "picture:isc_service_flow_editor=full");
		picture("订单处理-SF_ORDER-设计期.png", "450x905");
		// An unsaved sub-flow named 子, numbered S, gives 子-S-设计期.png at 300x455.
		play("sf.ServiceFlowFormPlugin", "--entity", "isc_service_flow", "set:init_mode=SUB_FLOW", "set:name=子", "set:number=S", "picture:isc_service_flow_editor");
		picture("子-S-设计期.png", "300x455");
	}
}
