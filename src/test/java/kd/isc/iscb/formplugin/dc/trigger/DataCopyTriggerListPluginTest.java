/*
 * Scripts the data-copy trigger list plugin over triggers.json and checks what each list operation
 * does, through the journal and the store. The operations covered are export and import, enable
 * and disable with their event and schedule effects, single-row modify and delete, new under a
 * schema, execution in one pass or in batches, and the related-record views. run plays the plugin
 * as a list with the given actions, and execution reads a stored execution by id.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class DataCopyTriggerListPluginTest {
	private static FormView run(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of(
				"dc.trigger.DataCopyTriggerListPlugin", "--list", "--data", "src/test/resources/dc/trigger/triggers.json"),
				Stream.of(args)).toArray(String[]::new));
	}

	private static DynamicObject execution(Object id) {
		return Store.get("isc_data_copy_execution", id);
	}

	@Test
	void exportAndImport() throws Exception {
		// The selected ids 11 and 12 become the comma-joined data param of the export progress
		// form. Schema export downloads a JSON file named after the entity, and closing the import
		// form carries the importschema callback.
		run("select:11,12", "op:exportschema", "op:exportzip", "op:importschema", "close:importschema");
		assertTrue(Journal.last("download").endsWith("isc_data_copy_trigger.json"), Journal.last("download"));
		assertEquals(List.of("isc_export_progress \"导出zip包\" {\"data\":\"11,12\",\"entity\":\"isc_data_copy_trigger\"}",
				"isc_import_schema \"导入\" {\"entityName\":\"isc_data_copy_trigger\"} callback=importschema"), Journal.texts("open"));
		// The list is rendered twice: once on opening and once after the import form closes.
		assertEquals(2, Journal.texts("control").stream().filter(c -> c.startsWith("billlistap")).count());
		StringBuilder rows = new StringBuilder("{\"entities\": {\"isc_data_copy_trigger\": [");
		// 101 ids are one past the limit of 100 rows. Both exports therefore refuse with a tip and
		// open or download nothing.
		Object[] ids = new Object[101];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = String.valueOf(i + 1);
			rows.append(i == 0 ? "" : ",").append("{\"id\": ").append(i + 1).append('}');
		}
		// The store is reseeded with only the 101 bare rows. The list is opened directly so that
		// the selection can be set on its bill list.
		Host.start(rows.append("]}}").toString());
		kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
		p.setBillFormId("isc_data_copy_trigger");
		kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) Host.open(p, List.of("dc.trigger.DataCopyTriggerListPlugin"));
		list.getBillList().select(ids);
		for (String op : new String[] { "op:exportzip", "op:exportschema" }) {
			Host.act(list, op);
			assertEquals("单次最多导出100行!", Journal.last("tip"));
		}
		assertEquals(2, Journal.texts("tip").size());
		assertTrue(Journal.texts("open").isEmpty() && Journal.texts("download").isEmpty());
	}

	@Test
	void enableAndDisableScheduleTheTriggers() throws Exception {
		// Enabling and then disabling makes T-CUST add and drop its bd_customer event, and makes
		// T-AUTO add and remove its cron schedule. Enabling 21 fails on a null cron, which is
		// reported in a business-message form.
		run("select:12,13,11", "op:enable", "op:disable", "select:21", "op:enable");
		assertEquals(List.of("T-CUST: bd_customer", "T-CUST: -"), Journal.texts("event"));
		assertEquals(List.of("T-AUTO: 0 0/5 * * * ?", "T-AUTO: -"), Journal.texts("schedule"));
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"启动方案(T-NOCRON)的Cron表达式不正确：null\""));
	}

	@Test
	void modifyAndDeleteTakeOneTriggerAndAnEnabledOneIsDisabledFirst() throws Exception {
		// With two rows selected, delete and modify each tip once and nothing is deleted. A single
		// selected row, 13, opens for modify directly.
		FormView view = run("select:11,12", "op:delete", "op:modify", "select:13", "op:modify");
		assertEquals(List.of("不要选择多行!", "不要选择多行!"), Journal.texts("tip"));
		assertEquals(List.of("isc_data_copy_trigger pk=13"), Journal.texts("open"));
		assertTrue(Journal.texts("deleted").isEmpty());
		Host.act(view, "select:11");
		Host.act(view, "op:modify");
		// Trigger 11 is enabled, so modify first asks to disable it. No keeps enable at 1, while
		// Yes sets it to 0 and then opens the bill.
		assertEquals("[disable_trigger] 启动方案禁用后才能修改，是否禁用？", Journal.last("confirm"));
		Host.act(view, "confirm:disable_trigger=No");
		assertEquals("1", Store.get("isc_data_copy_trigger", 11).getString("enable"));
		Host.act(view, "confirm:disable_trigger=Yes");
		assertEquals("0", Store.get("isc_data_copy_trigger", 11).getString("enable"));
		assertEquals(List.of("isc_data_copy_trigger pk=13", "isc_data_copy_trigger pk=11"), Journal.texts("open"));
	}

	@Test
	void newUnderASchemaOpensTheBillForIt() throws Exception {
		// A list filtered by data_copy passes that schema id to the new bill as data_copy_id.
		// Without the filter, the bill opens with no params.
		run("--filter", "data_copy=1", "op:new");
		assertEquals(List.of("isc_data_copy_trigger {\"data_copy_id\":1}"), Journal.texts("open"));
		run("op:new");
		assertEquals(List.of("isc_data_copy_trigger"), Journal.texts("open"));
	}

	@Test
	void executeRunsAManualTriggerAtOnceOrInBatches() throws Exception {
		// Trigger 11 runs at once to state S with 3 of 3 rows succeeded. Trigger 20 is refused
		// because it is already running, and 15 opens the execution form with its trigger id.
		// Trigger 14 runs in batches, giving a task stage of 3 rows in 2 batches, all successful.
		run("select:11", "op:execute", "select:20", "op:execute", "select:15", "op:execute", "select:14", "op:execute");
		List<String> open = Journal.texts("open");
		DynamicObject exe = execution(open.get(0).replaceAll(".*pk=", ""));
		assertEquals("S,3,3", exe.getString("state") + "," + exe.get("total_count") + "," + exe.get("success_count"));
		assertEquals("本启动方案正在执行，必须结束后才能再次执行！", Journal.last("tip"));
		assertEquals("isc_data_copy_execution {\"triggerId\":15}", open.get(1));
		DynamicObject stage = Store.get("isc_data_copy_taskstage", open.get(2).replaceAll("isc_data_copy_taskstage pk=", ""));
		assertEquals("S,3,2,2", stage.getString("state") + "," + stage.get("total_count") + "," + stage.get("total_batch") + ","
				+ stage.get("total_success"));
		assertEquals(3, open.size());
		// Triggers 16 to 19 each break one batching rule in turn. The rules are a batch size
		// within 0 to 100000, manual start only, table, view or entity sources only, and no
		// single-transaction or hierarchical data. Nothing is saved.
		run("select:16", "op:execute", "select:17", "op:execute", "select:18", "op:execute", "select:19", "op:execute");
		assertEquals(List.of("源单批量大小超出[0,100000]范围", "任务分批只支持人工启动", "任务分批只支持表，视图、实体数据", "单事物和层级关系数据不支持任务分批"),
				Journal.texts("tip"));
		assertTrue(Journal.texts("saved").isEmpty());
	}

	@Test
	void executeOfAnEventTriggerAsksForItsFilterFirst() throws Exception {
		// Trigger 22's source is a data table, so event compensation is refused. Trigger 12 opens
		// the filter form, and executing it with values for both keys starts an execution of 12
		// that carries those values.
		run("select:22", "op:execute", "select:12", "op:execute", "focus:isc_event_trigger_param", "row:filter_entry=0",
				"set:value=C1", "row:filter_entry=1", "set:value=Ann", "op:execute");
		assertTrue(Journal.texts("open").get(0).startsWith("isc_biz_message {\"message\":\"事件触发补偿的源对象只支持实体类型，当前类型为：数据表\""));
		assertEquals("isc_event_trigger_param \"事件启动方案过滤配置\" {\"triggerId\":12} callback=close_event_param", Journal.texts("open").get(1));
		String opened = Journal.last("open");
		assertTrue(opened.startsWith("isc_data_copy_execution pk="), opened);
		DynamicObject exe = execution(opened.substring(opened.indexOf("pk=") + 3));
		assertEquals(12L, exe.getLong("data_copy_trigger"));
		assertTrue(exe.getString("params").contains("\"filter_value\":\"Ann\""), exe.getString("params"));
	}

	@Test
	void relatedViewsOfTheSelectedTrigger() throws Exception {
		// The related views of 11 are lists filtered on it, the event queue form of type D and the
		// topology form titled with its number. 11 has no upstream and lists 12 and 13 downstream.
		// 13 lists 11 upstream and has no downstream.
		run("select:11", "op:show_logs", "op:show_executions", "op:show_taskstage", "op:attach_logs", "op:view_evt_que", "op:topology",
				"op:relation_query", "op:downstream_relation_query", "select:13", "op:relation_query", "op:downstream_relation_query");
		assertEquals(List.of("list isc_data_copy_exec_log filter=[data_copy_trigger = 11]", "list isc_data_copy_execution filter=[data_copy_trigger = 11]",
				"list isc_data_copy_taskstage filter=[data_trigger = 11]", "list isc_attachment_log filter=[trigger = 11]",
				"isc_con_evt_que \"事件触发日志\" {\"type\":\"D\",\"trigger_id\":11}",
				"isc_topology_view \"启动方案:T-ORDER\" {\"type\":\"isc_data_copy_trigger\",\"id\":11}",
				"list isc_data_copy_trigger filter=[id in [12, 13]]", "list isc_data_copy_trigger filter=[id in [11]]"),
				Journal.texts("open").stream().filter(s -> !s.startsWith("isc_biz_message")).collect(Collectors.toList()));
		List<String> tips = Journal.texts("tip");
		// Only the last two tips are compared, because the earlier operations may add tips of
		// their own.
		assertEquals(List.of("该启动方案无上游启动方案。", "该启动方案无下游启动方案。"), tips.subList(tips.size() - 2, tips.size()));
	}

	@Test
	void aRowLinkOpensTheTriggerForViewing() throws Exception {
		// Row link index 1 opens trigger 12 in VIEW status on a page id built from the entity and
		// the pk.
		run("link:number=1");
		assertEquals(List.of("isc_data_copy_trigger pk=12"), Journal.texts("open"));
		kd.bos.form.FormShowParameter p = Host.shown(Host.view("page1")).get(0);
		assertEquals(kd.bos.bill.OperationStatus.VIEW, p.getStatus());
		assertEquals("isc_data_copy_trigger_12", p.getPageId());
	}
}
