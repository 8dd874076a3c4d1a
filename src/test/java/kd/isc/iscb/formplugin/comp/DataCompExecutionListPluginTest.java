/*
 * Tests the list plugin for comparison executions and the list plugin for their detail rows,
 * driving each through CompData.play or CompData.list and reading the outcome from the host
 * Journal and the stored entities. Cancelling moves an execution to state X, and a second cancel
 * on it is refused. Opening details requires exactly one selected execution. Compensation is
 * capped at 100 rows per request, reports partial failures, and skips rows that already succeeded.
 * Each test stores its own data (the execution from compare51, deleted or re-inserted source rows)
 * and then checks it.
 */
package kd.isc.iscb.formplugin.comp;

import static kd.isc.iscb.formplugin.comp.CompData.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The list of a comparison's executions, and the list of an execution's details. */
class DataCompExecutionListPluginTest {
	/**
	 * Reloads the execution by primary key so the assertion sees the stored state, not the list's
	 * cached row.
	 */
	private static String state(Object exe) {
		return BusinessDataServiceHelper.loadSingle(exe, "isc_data_comp_exe").getString("state");
	}

	@Test
	void cancelOnlyWhatHasNotFinished() throws Exception {
		// The cancel runs before any row is selected, so the plugin must refuse it with the
		// must-select message.
		FormView view = play("comp.DataCompExecutionListPlugin", "--list", "--entity", "isc_data_comp_exe", "op:cancel");
		assertEquals("必须选择一行！", Journal.last("message"));
		Host.act(view, "select:61");
		Host.act(view, "op:cancel");
		// A cancelled execution ends in state X.
		assertEquals("X", state(61));
		// Cancelling the same row again is refused, so the plugin treats state X as already
		// finished.
		Host.act(view, "op:cancel");
		assertEquals("有任务已执行完成，不能撤销。", Journal.last("tip"));
	}

	@Test
	void detailsOfOneExecution() throws Exception {
		// With nothing selected, show_det gives a must-select message whose punctuation differs
		// from the cancel message.
		FormView view = play("comp.DataCompExecutionListPlugin", "--list", "--entity", "isc_data_comp_exe", "op:show_det");
		assertEquals("必须选择一行。", Journal.last("message"));
		// compare51 returns the primary key of a stored execution, which the later select and
		// filter assertions use.
		Object exe = CompData.compare51();
		view = CompData.list("isc_data_comp_exe", "comp.DataCompExecutionListPlugin", null, null);
		// Two rows selected (61 and the new execution) is one too many for show_det.
		Host.act(view, "select:61," + exe);
		Host.act(view, "op:show_det");
		assertEquals("只能选择一行。", Journal.last("message"));
		Host.act(view, "select:" + exe);
		Host.act(view, "op:show_det");
		// The detail list opens filtered on data_comp_exe equal to the chosen execution, and its
		// grid starts with three rows.
		assertEquals("list isc_data_comp_exe_det filter=[data_comp_exe = " + exe + "]", Journal.last("open"));
		assertTrue(Journal.last("control").startsWith("billlistap: rows=3 "), Journal.last("control"));
	}

	@Test
	void detailListViewsAndCompensatesRows() throws Exception {
		Object exe = CompData.compare51();
		// Every detail id, joined with commas to form a single select action for all rows.
		List<Object> dets = CompData.ids("isc_data_comp_exe_det");
		String all = dets.stream().map(String::valueOf).collect(Collectors.joining(","));
		// Opens the detail list filtered to this execution through the data_comp_exe field.
		FormView view = CompData.list("isc_data_comp_exe_det", "comp.DataCompDetListPlugin", "data_comp_exe", exe);
		Host.act(view, "select:" + dets.get(0));
		Host.act(view, "op:view_det");
		assertEquals("isc_data_comp_view \"数据对比查看\" {\"showType\":\"Modal\",\"pk\":" + dets.get(0) + "}", Journal.last("open"));

		// Selects the ids 1 to 101, which is 101 rows. The 100-row limit is checked on the
		// selection size before any row is looked up.
		Host.act(view, "select:" + java.util.stream.IntStream.rangeClosed(1, 101).mapToObj(String::valueOf).collect(Collectors.joining(",")));
		Host.act(view, "op:datasyn");
		assertEquals("单次最多补偿100行!", Journal.last("tip"));
		// Removing source row 4 makes exactly one of the three details fail, so the tip reports 2
		// succeeded and 1 failed.
		CompData.sql("DELETE FROM t_src_user WHERE fid = 4");
		Host.act(view, "select:" + all);
		Host.act(view, "op:datasyn");
		assertEquals("补偿存在失败，成功行数：2 ,失败行数：1", Journal.last("tip"));
		// After this compensation run the execution's execute_count is expected to be 2.
		assertEquals(2L, BusinessDataServiceHelper.loadSingle(exe, "isc_data_comp_exe").getLong("execute_count"));
		// Reads the target table straight over JDBC to confirm that the two successful rows were
		// written there.
		try (Connection cn = DriverManager.getConnection(CompData.DB, "sa", "");
				ResultSet rs = cn.createStatement().executeQuery("SELECT fname FROM t_tar_user ORDER BY fid")) {
			StringBuilder names = new StringBuilder();
			while (rs.next()) {
				names.append(rs.getString(1)).append(' ');
			}
			// Each name is followed by a space, so the expected string ends with one.
			assertEquals("Ann Ben Cid ", names.toString());
		}
		// The first two details already succeeded, so choosing them again leaves nothing to
		// compensate.
		Host.act(view, "select:" + dets.get(0) + "," + dets.get(1));
		Host.act(view, "op:datasyn");
		assertEquals("所选择数据不能补偿或已补偿成功，不进行补偿", Journal.last("tip"));
		// Restoring source row 4 lets the previously failed third detail succeed on its own.
		CompData.sql("INSERT INTO t_src_user VALUES (4, 'U4', 'Dan', 'B', NULL)");
		Host.act(view, "select:" + dets.get(2));
		Host.act(view, "op:datasyn");
		assertEquals("补偿完成,成功补偿：1 行", Journal.last("success"));
	}
}
