/*
 * Replays the health-check tool form from a JSON data file and checks which modules run, what the
 * job reports and what rows the check writes. A check first needs at least one ticked item, then
 * records one result row per risk found in T_ISC_RES_CHECK_RESULT, which the rows helper reads
 * back. The last-record fields and the report button only show data after a check has run.
 */
package kd.isc.iscb.formplugin.tools.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.db.DbUtil;

class CheckToolFormPluginTest {
	private static FormView run(String... actions) throws Exception {
		// Three slots hold the head, and the actions follow from index 3.
		String[] all = new String[actions.length + 3];
		String[] head = { "tools.check.CheckToolFormPlugin", "--data", "src/test/resources/tools/check/check-tool.json" };
		System.arraycopy(head, 0, all, 0, 3);
		System.arraycopy(actions, 0, all, 3, actions.length);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	/**
	 * Each result row becomes the string of its values in column order, such as "[LinkStateCheck,
	 * 1, L1]". The connection closes on exit, and any failure is rethrown unchecked so tests can
	 * call this inline.
	 */
	private static List<String> rows(String sql) {
		try (Connection cn = TX.getConnection("ISCB", true)) {
			return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList()).stream()
					.map(r -> r.toMap().values().toString()).collect(Collectors.toList());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void checkRunsTheHealthCheckOfTheItemsTicked() throws Exception {
		// Running a check with nothing ticked gives a tip and starts no job.
		FormView view = run("op:check");
		assertEquals("请先选择检测模块", Journal.last("tip"));
		assertNull(Journal.last("job"));
		Host.act(view, "set:link_state=true");
		Host.act(view, "set:link_message=true");
		Host.act(view, "set:dc_triggermsg=true");
		Host.act(view, "op:check");
		// The three ticked items find four risks: two triggers, one link without a message, and
		// one link state.
		assertEquals("健康检测: S 发现风险 4 项。", Journal.last("job"));
		assertEquals("isc_job_progress \"健康检测\" {\"job_id\":1000001} callback=ISC_HEALTH_CHECK", Journal.last("open"));
		assertEquals("[[DataCopyTriggerNoMsgCheck, 31, T1], [DataCopyTriggerNoMsgCheck, 32, T2], [LinkNoMessageCheck, 1, L1], "
				+ "[LinkStateCheck, 1, L1]]", rows("SELECT frisk_number, fresource_id, fresource_number FROM T_ISC_RES_CHECK_RESULT"
						+ " ORDER BY frisk_number, fresource_id").toString());

		// Ticking select_all also ticks the items not set by hand, such as apic_script.
		Host.act(view, "set:select_all=true");
		assertEquals(true, view.getModel().getValue("apic_script"));
		Host.act(view, "op:check");
		// The job line's second word is S for the three items and F once every item is ticked.
		assertEquals("F", Journal.last("job").split(" ")[1]);
	}

	@Test
	void theLastRecordAndTheReportFollowTheChecks() throws Exception {
		FormView view = run("op:showreport");
		assertEquals("暂无报告数据,请先进行检测", Journal.last("tip"));
		// Before any check the last-check label has no time and the record field is null.
		assertEquals("最后检测时间：", view.getModel().getValue("textfield1"));
		assertEquals(null, view.getModel().getValue("link_message2"));
		Host.act(view, "set:link_message=true");
		Host.act(view, "op:check");
		Host.act(view, "op:refresh");
		assertEquals("刷新成功", Journal.last("success"));
		// After a refresh, the record field holds the ticked state as the text "true".
		assertEquals("true", view.getModel().getValue("link_message2"));
		Host.act(view, "op:showreport");
		assertEquals("isc_health_report \"检测报告\"", Journal.last("open"));
	}
}
