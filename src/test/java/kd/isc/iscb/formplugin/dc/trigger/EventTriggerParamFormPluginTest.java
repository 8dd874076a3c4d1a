/*
 * Tests the filter form used before executing an event trigger. Opened with a triggerId, it loads
 * the trigger's schema and lists its key fields in filter_entry, and it switches between candidate
 * and primary keys. On execute it requires a value for every key, starts an execution, closes, and
 * returns a map holding the execution id to its parent. started reads that execution back from the
 * store.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class EventTriggerParamFormPluginTest {
	private static FormView run(Object trigger, String... actions) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of(
				"dc.trigger.EventTriggerParamFormPlugin", "--data", "src/test/resources/dc/trigger/triggers.json", "--param",
				"triggerId=" + trigger), Stream.of(actions)).toArray(String[]::new));
	}

	private static String keys(FormView view) {
		// Each key row is rendered as name:title, and the rows are joined by commas in entry
		// order.
		return view.getModel().getEntryEntity("filter_entry").stream().map(r -> r.getString("name") + ":" + r.getString("title"))
				.collect(Collectors.joining(","));
	}

	/** The execution the form started, as it returned it to its parent. */
	private static DynamicObject started(FormView view) {
		return Store.get("isc_data_copy_execution", ((Map<?, ?>) view.getReturnData()).get("id"));
	}

	@Test
	void showsTheSchemasCandidateKeys() throws Exception {
		// Trigger 12 belongs to schema 2, whose two candidate keys, number and name, are listed.
		FormView view = run(12);
		assertEquals(12L, view.getModel().getDataEntity().getLong("trigger_id"));
		assertEquals(2L, view.getModel().getDataEntity().getLong("schema_id"));
		assertEquals("number:客户编码,name:" + "名称".repeat(25), keys(view));
	}

	@Test
	void keyTypeSwitchesBetweenCandidateAndPrimaryKeys() throws Exception {
		// primary switches the rows to the single id key, and candidate restores the two keys.
		FormView view = run(12, "set:filter_button=primary");
		assertEquals("id:内码", keys(view));
		Host.act(view, "set:filter_button=candidate");
		assertEquals("number:客户编码,name:" + "名称".repeat(25), keys(view));
	}

	@Test
	@SuppressWarnings("unchecked")
	void executeRunsTheTriggerOnTheRowsOfTheKeysGiven() throws Exception {
		// Trigger 11 has one key, so value 2 filters with = and the run succeeds on one row.
		FormView view = run(11, "set:value=2", "op:execute");
		DynamicObject exe = started(view);
		assertEquals("S,1", exe.getString("state") + "," + exe.get("success_count"));
		assertTrue(exe.getString("params").contains("\"filter_compare\":\"=\""), exe.getString("params"));
		assertEquals(List.of("isc_event_trigger_param"), Journal.texts("close"));
		// The bracketed list [1,3] matches two rows, so success_count is 2.
		view = run(11, "set:value=[1,3]", "op:execute");
		assertEquals("S,2", started(view).getString("state") + "," + started(view).get("success_count"));
		// The row index selects which key takes the value. The params hold $is_filter true and one
		// item per key, with no link on the first item and AND on the second.
		view = run(12, "row:filter_entry=0", "set:value=C1", "row:filter_entry=1", "set:value=Ann", "op:execute");
		com.alibaba.fastjson.JSONObject params = com.alibaba.fastjson.JSON.parseObject(started(view).getString("params"));
		assertEquals(true, params.get("$is_filter"));
		List<Map<String, Object>> items = params.getJSONArray("$filter_items").toJavaList(Map.class).stream()
				.map(m -> (Map<String, Object>) m).collect(Collectors.toList());
		assertEquals("null,number,=,C1;AND,name,=,Ann", items.stream().map(i -> i.get("filter_link") + "," + i.get("filter_column") + ","
				+ i.get("filter_compare") + "," + i.get("filter_value")).collect(Collectors.joining(";")));
	}

	@Test
	void executeRefusesMissingKeysOrValues() throws Exception {
		// Only 12's first key is filled, so name is reported as missing. 11 with no value reports
		// fid, and 18's schema has no candidate key field. None of these saves or closes.
		run(12, "set:value=C1", "op:execute");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"候选键[name]的值未填写\""), Journal.last("open"));
		run(11, "op:execute");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"候选键[fid]的值未填写\""), Journal.last("open"));
		run(18, "op:execute");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"该集成方案找不到源单候选键字段\""), Journal.last("open"));
		assertTrue(Journal.texts("saved").isEmpty() && Journal.texts("close").isEmpty());
	}
}
