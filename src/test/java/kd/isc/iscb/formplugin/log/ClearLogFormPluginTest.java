/*
 * Checks the log clearing form plugin by replaying scripted user actions through the console host
 * on the log.json fixture, then reading what the host journal and store recorded. `run` opens a
 * fresh form with extra actions appended. `act` replays more actions on a live view. `label` picks
 * the newest journaled state of one control. The assertions index into the journal's text lists,
 * so they depend on the exact order in which the actions ran.
 */
package kd.isc.iscb.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The log clearing form: the last clearing, the choice of logs, their counts, their deletion. */
class ClearLogFormPluginTest {
	/**
	 * The plugin name and `--data` file come first and the caller's actions after, so every action
	 * runs on the opened form; console output goes to a discarding stream.
	 */
	static FormView run(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of("log.ClearLogFormPlugin",
				"--data", "src/test/resources/log/log.json"), Stream.of(args)).toArray(String[]::new));
	}

	static FormView act(FormView view, String... actions) {
		// Each action receives the view returned by the previous one, so a chain still works when
		// an action hands back another view.
		for (String a : actions) {
			view = Host.act(view, a);
		}
		return view;
	}

	private static String label(String text) {
		// `reduce((a, b) -> b)` keeps the last matching entry, so a control that was shown and
		// later hidden reports its final state; it returns null if the control never reported.
		return Journal.texts("control").stream().filter(t -> t.startsWith(text)).reduce((a, b) -> b).orElse(null);
	}

	@Test
	void lastClearingAndTheChoiceOfLogs() throws Exception {
		FormView view = run("op:log_query");
		assertEquals("start_time: text=2019-12-01 08:00:00.0", Journal.texts("control").get(0));
		assertEquals("operator: text=李四", Journal.texts("control").get(1));
		// Querying with neither a range nor a log type chosen gives one tip per missing choice.
		assertEquals("[日志日期范围没有选择！, 日志类型没有选择！]", Journal.texts("tip").toString());
		// Option 4 of `radiogroupfield` is the custom range, which makes `daterange` visible.
		act(view, "set:radiogroupfield=4");
		assertEquals("daterange: visible=true", label("daterange"));
		// With only the start date set, deleting adds the third tip, at index 2, about the
		// incomplete custom dates.
		act(view, "set:daterange_startdate=2019-12-01", "op:log_del");
		assertEquals("自定义的开始日期、结束日期没有选择！", Journal.texts("tip").get(2));
		// The select-all box ticks each log type box, `dbc_table_copy_log` among them.
		act(view, "set:checkboxall=true");
		assertEquals(Boolean.TRUE, view.getModel().getValue("dbc_table_copy_log"));
		// Unticking select-all clears the boxes again, and option 3 hides the custom range.
		act(view, "set:checkboxall=false", "set:radiogroupfield=3");
		assertEquals(Boolean.FALSE, view.getModel().getValue("copy_execution"));
		assertEquals("daterange: visible=false", label("daterange"));
		assertEquals(4, Journal.texts("tip").size());
	}

	@Test
	void queryCountsTheLogsOfTheRange() throws Exception {
		// Two log types are ticked for a two-day range; closing the `QUERY_LOG` callback is what
		// writes the counts into the labels.
		FormView view = run("set:radiogroupfield=4", "set:daterange_startdate=2020-01-01", "set:daterange_enddate=2020-01-02",
				"set:copy_execution=true", "set:data_received=true", "op:log_query", "close:QUERY_LOG");
		assertEquals("t_isc_data_copy_execution: text=日志数 1", label("t_isc_data_copy_execution"));
		assertEquals("t_iscb_mq_data_received: text=日志数 1", label("t_iscb_mq_data_received"));
		// A type that was not ticked gets no count, so its label text stays null.
		assertEquals("t_iscb_job_inst: text=null", label("t_iscb_job_inst"));
		// Option 2 of `radiogroupstate` widens the states counted, so copy executions go from 1 to
		// 2.
		act(view, "set:radiogroupstate=2", "op:log_query", "close:QUERY_LOG");
		assertEquals("t_isc_data_copy_execution: text=日志数 2", label("t_isc_data_copy_execution"));
		act(view, "op:reset");
		assertEquals("t_isc_data_copy_execution: text=null", label("t_isc_data_copy_execution"));
		// With no clearing job running, `log_record` reports that and opens the clearing record
		// list.
		act(view, "op:refresh", "op:log_record");
		assertEquals("当前后台无清理日志任务。", Journal.last("success"));
		assertEquals("list isc_clear_record", Journal.last("open"));
	}

	@Test
	void onlyAnAdministratorDeletesLogs() throws Exception {
		// The current user is not an administrator in the data, so deletion fails before any
		// confirm is asked.
		run("set:radiogroupfield=1", "set:copy_execution=true", "op:log_del");
		assertTrue(Journal.last("exception").endsWith("当前用户（张三）不是管理员，没有清理日志的权限。"), Journal.last("exception"));
		assertNull(Journal.last("confirm"));
		FormView view = run("set:radiogroupfield=1", "set:copy_execution=true");
		// User 10001 is the one the form runs as; saving the admin flag after the form opened
		// still works, so the check reads the store when `log_del` runs.
		kd.bos.dataentity.entity.DynamicObject user = Store.get("bos_user", 10001L);
		user.set("isadmin", true);
		Store.save(user);
		// Answering No leaves both execution rows in place.
		act(view, "op:log_del", "confirm:log_del=No");
		assertEquals("[log_del] 清理后的日志将不可恢复，确定要清理日志吗？", Journal.last("confirm"));
		assertEquals(2, Store.rows("isc_data_copy_execution").size());
		// After Yes and the `DELETE_LOG` callback, one of the two rows is removed (`exe1` stays),
		// one clearing record with count 1 is written, and the job name starts with the user's
		// name.
		act(view, "op:log_del", "confirm:log_del=Yes", "close:DELETE_LOG");
		assertEquals("t_isc_data_copy_execution: text=已清理 1", label("t_isc_data_copy_execution"));
		assertEquals("exe1", Store.rows("isc_data_copy_execution").get(0).getString("number"));
		assertEquals(1L, Store.rows("isc_clear_record").get(0).getLong("count"));
		assertTrue(Journal.texts("job").get(0).startsWith("清理日志_张三_"), Journal.texts("job").toString());
	}
}
