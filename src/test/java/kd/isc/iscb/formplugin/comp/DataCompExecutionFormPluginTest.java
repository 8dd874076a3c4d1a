/*
 * Tests a comparison's execution form, its list and the progress form of compensation.
 * CompData.play drops every H2 object and reloads data-comp.json, so each compare51 starts from
 * fresh source and target tables. Any SQL deletes therefore have to come after it to count. The
 * bill and list helpers open forms without that reset.
 */
package kd.isc.iscb.formplugin.comp;

import static kd.isc.iscb.formplugin.comp.CompData.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** An execution of a comparison, and the compensation of its differences with its progress. */
class DataCompExecutionFormPluginTest {
	/**
	 * Plugin name in the host's short form, without the package prefix.
	 */
	private static final String PLUGIN = "comp.DataCompExecutionFormPlugin";

	private static FormView execution(Object id) {
		return CompData.bill(PLUGIN, "isc_data_comp_exe", id);
	}

	private static String conclusion(FormView view) {
		return (String) view.getModel().getValue("conclusion");
	}

	@Test
	void summaryOfTheComparisonAndOfItsCompensation() throws Exception {
		// Comparison 51 finds 2 missing and 1 not-updated target rows, so 3 rows still need
		// compensation. The source has 4 rows, and the form opens in VIEW status.
		FormView view = execution(CompData.compare51());
		assertEquals("目标单中缺失行数：2行，目标单中未更新行数：1行，未执行补偿：3 行，请及时同步。", conclusion(view));
		assertEquals("4", view.getModel().getValue("source_count"));
		assertEquals("VIEW", Journal.last("status"));
		Host.act(view, "op:show_log");
		assertEquals("list isc_data_comp_exe_det filter=[data_comp_exe = " + view.getModel().getValue("id") + "]", Journal.last("open"));

		// Deleting source U4 after comparing makes its compensation fail: 2 rows succeed and 1
		// fails once the bill is refreshed.
		CompData.sql("DELETE FROM t_src_user WHERE fid = 4");
		Host.act(view, "op:datasyn");
		Host.act(view, "op:fresh_bill");
		assertEquals("目标单中缺失行数：2行，目标单中未更新行数：1行，补偿成功：2 行，补偿失败：1 行。", conclusion(view));

		// The list's cancel changes the stored execution 61, and its conclusion then reads as
		// revoked.
		play("comp.DataCompExecutionListPlugin", "--list", "--entity", "isc_data_comp_exe", "select:61", "op:cancel");
		assertEquals("对比撤销。", conclusion(execution(61)));
	}

	@Test
	void consistentDataNeedNoCompensation() throws Exception {
		CompData.compare51();
		// Only U1 is left in the source and it matches the target. The second execution comes from
		// the list helper, so the tables are not reset.
		CompData.sql("DELETE FROM t_src_user WHERE fid > 1");
		FormView list = CompData.list("isc_data_comp", "comp.DataCompListPlugin", null, null);
		Host.act(list, "select:51");
		Host.act(list, "op:exec_comp");
		FormView view = execution(CompData.newest("isc_data_comp_exe"));
		assertEquals("该对比策略下，源和目标数据一致。", conclusion(view));
		// With nothing to compensate, the datasyn button is hidden and the operation only gives a
		// tip.
		assertEquals("datasyn: visible=false", Journal.last("control"));
		Host.act(view, "op:datasyn");
		assertEquals("数据正常不需要数据补偿！", Journal.last("tip"));
	}

	@Test
	void compensationShowsItsProgressThenRefreshes() throws Exception {
		Object id = CompData.compare51();
		FormView view = execution(id);
		Host.act(view, "op:datasyn");
		// The progress form opens with the comparison id, the execution id and an execution number
		// ending in 0002, and calls back to data_comp_syn.
		assertEquals("isc_data_compst_progress \"数据补偿：用户同步-数据对比\" {\"data_comp_id\":51,\"number\":\"user_sync-DATACOMP-0002\","
				+ "\"executionId\":" + id + "} callback=data_comp_syn", Journal.last("open"));
		FormView progress = Host.act(view, "focus:isc_data_compst_progress");
		// With all 3 rows compensated, the bar shows 100% and the recorder reports 3 total and 3
		// successful.
		Host.act(progress, "progress:progressbarap");
		assertEquals("progressbarap: 100%  完成 ", Journal.last("control"));
		assertTrue(Journal.texts("control").contains("recorder: content=<p>待补偿总行数 : <font color = black>3</font></p>"
				+ "<p>补偿成功行数 : <font color = green>3</font></p>"));
		Host.act(progress, "op:view_log");
		assertEquals("list isc_data_comp_exe_det filter=[data_comp_exe = " + id + "]", Journal.last("open"));
		// Cancelling after completion only tips that compensation is finished. Closing the
		// progress form refreshes execute_count to 3.
		Host.act(progress, "op:cancel");
		assertEquals("数据补偿已完成", Journal.last("tip"));
		progress.close();
		assertEquals("3", view.getModel().getValue("execute_count").toString());
	}

	@Test
	void progressWithoutComparisonFailedRowsAndCancel() throws Exception {
		// Opened without a comparison id, the progress form reports an error and stays at 0%.
		play("comp.DataCompensateProgressFormPlugin", "progress:progressbarap");
		assertEquals("[数据对比方案为空。]", Journal.texts("error").toString());
		assertEquals("progressbarap: 0%  未开始 ", Journal.last("control"));

		// Execution 61 has no detail rows, so cancel reports a total of zero.
		play("comp.DataCompensateProgressFormPlugin", "--param", "data_comp_id=51", "--param", "executionId=61", "op:cancel");
		assertEquals("补偿的总行数为0，请查看对比日志是否已经被清理", Journal.last("tip"));

		Object id = CompData.compare51();
		CompData.sql("DELETE FROM t_src_user WHERE fid = 4");
		FormView view = execution(id);
		Host.act(view, "op:datasyn");
		FormView progress = Host.act(view, "focus:isc_data_compst_progress");
		// A failed row turns the bar red and adds a failed-row line to the recorder. Cancelling
		// during the run must be confirmed before the revoke is submitted.
		Host.act(progress, "progress:progressbarap");
		assertTrue(Journal.texts("control").contains("progressbarap: metadata={fc=red}"));
		assertTrue(Journal.texts("control").contains("recorder: content=<p>待补偿总行数 : <font color = black>3</font></p>"
				+ "<p>补偿失败行数 : <font color = red>1</font></p><p>补偿成功行数 : <font color = green>2</font></p>"));
		Host.act(progress, "op:cancel");
		assertEquals("[cancel] 撤销操作会退出当前数据补偿，确认执行？", Journal.last("confirm"));
		Host.act(progress, "confirm:cancel=Yes");
		assertEquals("撤销任务已提交", Journal.last("success"));
	}
}
