/*
 * Tests the forms that call an API on an event, on a message-queue message and on a timer. It uses
 * Apic.run for the data and Host.act for later steps. Enabling and disabling are checked directly
 * in the ISCB database's t_iscb_api_trigger table through the helpers below.
 */
package kd.isc.iscb.formplugin.apic;

import static kd.isc.iscb.formplugin.apic.Apic.has;
import static kd.isc.iscb.formplugin.apic.Apic.run;
import static kd.isc.iscb.formplugin.apic.Apic.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Databases;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** Calling an API by event, by message queue and by timer. */
class CallApiTriggersTest {
	/**
	 * Returns the given column of the first row whose fkind matches, or null when there are no
	 * rows. The kind is pasted into the SQL text, so only fixed literals are passed.
	 */
	private static Object first(String column, String kind) throws Exception {
		try (java.sql.ResultSet rs = Databases.connect("ISCB").createStatement()
				.executeQuery("select " + column + " from t_iscb_api_trigger where fkind = '" + kind + "'")) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/**
	 * The JDBC driver decides the exact numeric type of count(*), so the value is cast to Number
	 * first.
	 */
	private static int triggers(String kind) throws Exception {
		return ((Number) first("count(*)", kind)).intValue();
	}

	@Test
	void eventTriggerChecksEventsAttachesAndFillsFields() throws Exception {
		// The events value is a comma-wrapped list. close is not among the object's offered events
		// (save and audit), so the save is refused and nothing is saved.
		FormView view = run("api.json", "apic.CallApiByEvtFormPlugin", "--entity", "isc_call_api_by_evt", "--pk", "601",
				"set:events=,save,close,", "op:save");
		assertTrue(has("control", "events: items=[save=保存(save), audit=审核(audit)]"));
		assertEquals("集成对象(bd_customer)没有事件：close。", Journal.last("tip"));
		assertTrue(Journal.texts("saved").isEmpty());
		Host.act(view, "set:events=,save,");
		// Saving with only save and then enabling writes exactly one EVT trigger row.
		Host.act(view, "op:save");
		Host.act(view, "op:enable");
		assertEquals(1, triggers("EVT"));
		// Saving while enabled asks to disable first. Disabling removes the trigger row again.
		Host.act(view, "op:save");
		assertTrue(has("confirm", "禁用后才能保存，是否禁用？"));
		Host.act(view, "op:disable");
		assertEquals(0, triggers("EVT"));

		// Auto-fill has to be confirmed before it fills the selector rows from the object, with
		// name on row 1 and the number field's description on row 0.
		Host.act(view, "op:auto_fill");
		Host.act(view, "confirm:auto_fill=Yes");
		assertEquals("name", view.getModel().getValue("field", 1));
		assertEquals("编码", view.getModel().getValue("description", 0));
		// Double-clicking a field cell opens the property tree for that row, with object 501 and
		// batch-add mode.
		Host.act(view, "dblcell:selectors=field,0");
		assertTrue(has("open", "isc_meta_property_tree \"选择对象属性\" {\"$row\":0,\"id\":501,\"operation\":\"batch_add\",\"$type\":\"field\"}"));
		// A property that already has a row is refused by name.
		Host.act(view, "close:get_property=[{\"$row\":0,\"full_number\":\"name\",\"data_type\":\"string\",\"name\":\"名称\"}]");
		assertEquals("name：已存在！", Journal.last("tip"));
		// The duplicate name in the batch is skipped and only group.number is added, as row 2.
		Host.act(view, "close:get_property=[{\"$row\":0,\"full_number\":\"name\"},{\"$row\":0,\"full_number\":\"group.number\",\"name\":\"分组\"}]");
		assertEquals("group.number", view.getModel().getValue("field", 2));
		// Clearing a row's field also clears the description that came with it.
		Host.act(view, "row:selectors=2");
		Host.act(view, "set:field=");
		assertNull(view.getModel().getValue("description", 2));

		Host.act(view, "click:edit_script_btn");
		// The script editor returns both remark and script, and the script ends up in
		// format_script.
		Host.act(view, "close:get_evt_script={\"remark\":\"$data\",\"script\":\"$data\"}");
		assertEquals("$data", view.getModel().getValue("format_script"));

		// A record that was never saved, opened without a pk, cannot be enabled.
		run("api.json", "apic.CallApiByEvtFormPlugin", "--entity", "isc_call_api_by_evt", "op:enable");
		assertTrue(has("open", "\"message\":\"请先保存数据\""));
	}

	@Test
	void messageQueueTriggerGuardsEnabledRows() throws Exception {
		// Enable persists "1" at once, so the save that follows meets the disable-first
		// confirmation.
		FormView view = run("api.json", "apic.CallApiByMqFormPlugin", "--entity", "isc_call_api_by_mq", "--pk", "611", "op:enable", "op:save");
		assertEquals("1", stored("isc_call_api_by_mq", 611L, "enable"));
		assertTrue(has("confirm", "禁用后才能保存，是否禁用？"));
		Host.act(view, "click:edit_script_btn");
		assertTrue(has("open", "\"field\":\"format_script\""));
		// Disabling an unsaved message-queue record is refused in the same way.
		run("api.json", "apic.CallApiByMqFormPlugin", "--entity", "isc_call_api_by_mq", "op:disable");
		assertTrue(has("open", "\"message\":\"请先保存数据\""));
	}

	@Test
	void timerTriggerChecksDatesSchedulesAndBuildsCron() throws Exception {
		// The stored timer's end time is not after its start time, so saving opens this message.
		FormView view = run("api.json", "apic.CallApiByTimerFormPlugin", "--entity", "isc_call_api_by_timer", "--pk", "621", "op:save");
		assertTrue(has("open", "\"message\":\"结束时间要大于开始时间\""));
		Host.act(view, "set:end_time=2099-01-01 00:00:00");
		// The user picker opens a bos_user list. Returning pk 2 fills the field with the user's
		// name and number.
		Host.act(view, "click:exe_job_user");
		assertTrue(has("open", "list bos_user callback=user_select"));
		Host.act(view, "close:user_select=[2]");
		assertEquals("代理(proxy)", view.getModel().getValue("exe_job_user"));
		Host.act(view, "op:save");
		Host.act(view, "op:enable");
		assertEquals(1, triggers("TIMER"));
		// The enabled timer's trigger row stores user pk 2, read back as a string.
		assertEquals("2", first("fuser", "TIMER"));
		Host.act(view, "op:disable");
		assertEquals(0, triggers("TIMER"));
		// A user text that matches no user stops enabling, and no trigger row is written.
		Host.act(view, "set:exe_job_user=无名(nobody)");
		Host.act(view, "op:enable");
		assertTrue(has("open", "定时触发（定时调API）的执行用户不存在：无名(nobody)"));
		assertEquals(0, triggers("TIMER"));

		// An interval of 1 with a start of 08:30 gives an every-minute cron, and the cron field is
		// locked while an interval drives it.
		Host.act(view, "set:start_time=2026-01-01 08:30:00");
		Host.act(view, "set:interval=1");
		assertEquals("0 0/1 * * * ?", view.getModel().getValue("cron_expr"));
		assertTrue(has("control", "cron_expr: enabled=false"));
		// A cron returned from the cron editor replaces the derived one.
		Host.act(view, "click:cron_expr");
		Host.act(view, "close:cron_expr={\"cron_expr\":\"0 0 2 * * ?\"}");
		assertEquals("0 0 2 * * ?", view.getModel().getValue("cron_expr"));
	}

	@Test
	void aStoredTimerBuildsItsCronFromItsStartTime() throws Exception {
		// The stored timer with interval 2h gives a cron at minute 0 of every second hour.
		FormView view = run("api.json", "apic.CallApiByTimerFormPlugin", "--entity", "isc_call_api_by_timer", "--pk", "621", "set:interval=2h");
		assertEquals("0 0 0/2 * * ?", view.getModel().getValue("cron_expr"));
	}
}
