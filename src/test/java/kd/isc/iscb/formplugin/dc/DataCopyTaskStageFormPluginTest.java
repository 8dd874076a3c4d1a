/*
 * Drives the task-stage form and list plugins through the shared AggrFnSelectorFormPluginTest.run
 * helper, against fixture rows from taskstage.json, and reads back model values, stored rows and
 * journal entries. The form test takes one stage from a prefilled draft, through a refused save
 * and a tip about an empty parameter, to a run that writes an execution row, and then refreshes
 * its counters and opens the logs. The list test cancels two selected stages and opens the
 * execution logs of each.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class DataCopyTaskStageFormPluginTest {
	/**
	 * Puts the plugin name, the task-stage entity and the fixture file in front of the caller's
	 * arguments, so callers pass only params and actions, which then run in the order given.
	 */
	private static FormView run(String plugin, String... args) throws Exception {
		return AggrFnSelectorFormPluginTest.run(Stream.concat(Stream.of(plugin, "--entity", "isc_data_copy_taskstage", "--data",
				"src/test/resources/dc/taskstage.json"), Stream.of(args)).toArray(String[]::new));
	}

	@Test
	void prefillsFromTheTriggerChecksParamsAndRunsTheStage() throws Exception {
		// With triggerId=41 the form fills itself from that trigger, and the first save stops at a
		// confirm because the count parameter's value has the wrong format.
		FormView view = run("dc.DataCopyTaskStageFormPlugin", "--param", "triggerId=41", "op:bar_save");
		// Only the first four characters of the generated name are fixed; the rest is not checked.
		assertEquals("启动1-", view.getModel().getValue("name").toString().substring(0, 4));
		// Before any run the total count reads -1.
		assertEquals(-1L, ((Number) view.getModel().getValue("total_count")).longValue());
		assertEquals("x", view.getModel().getEntryEntity("params_entryentity").get(1).getString("params_value"));
		assertEquals("[bar_save] 是否继续执行？字段值或类型不匹配：字段count值格式不正确", Journal.last("confirm"));
		// Selecting the second parameter row and clearing its value turns the next save into an
		// empty-parameter tip instead of the format confirm.
		Host.act(view, "row:params_entryentity=1");
		Host.act(view, "set:params_value=");
		Host.act(view, "op:bar_save");
		assertEquals("字段count参数为空!", Journal.last("tip"));
		Host.act(view, "set:params_value=5");
		Host.act(view, "op:bar_save");
		// The save with count 5 runs the stage, so the store then holds two execution rows.
		assertEquals(2, Store.rows("isc_data_copy_execution").size());
		// Refresh reads the totals back (3 in all, 2 succeeded) and hides the save button.
		Host.act(view, "op:btn_refresh");
		assertEquals(3L, ((Number) view.getModel().getValue("total_count")).longValue());
		assertEquals(2, ((Number) view.getModel().getValue("total_success")).intValue());
		assertTrue(Journal.texts("control").contains("bar_save: visible=false"));
		Host.act(view, "op:show_logs");
		assertEquals("list isc_data_copy_execution filter=[taskstage = " + view.getModel().getValue("id") + "]", Journal.last("open"));
	}

	@Test
	void listShowsLogsAndCancelsStages() throws Exception {
		// The actions run in order: select stages 61 and 62, cancel, show logs, then click the
		// number link of row 0.
		run("dc.DataCopyTaskStageListPlugin", "--list", "select:61,62", "op:cancel", "op:show_logs", "link:number=0");
		// Cancel sets stage 61 to X but leaves 62 in state S.
		assertEquals("X", Store.get("isc_data_copy_taskstage", 61L).get("state"));
		assertEquals("S", Store.get("isc_data_copy_taskstage", 62L).get("state"));
		// Show logs and the number link each open one execution list, filtered by a single stage
		// id.
		assertEquals(2, Journal.texts("open").size());
		assertTrue(Journal.texts("open").stream().allMatch(t -> t.equals("list isc_data_copy_execution filter=[taskstage = 61]")
				|| t.equals("list isc_data_copy_execution filter=[taskstage = 62]")));
	}
}
