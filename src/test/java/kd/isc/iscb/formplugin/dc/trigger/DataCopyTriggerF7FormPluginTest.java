/*
 * Exercises the trigger picker form over picker.json. Opening params filter the entry rows, the
 * search box matches several fields, and confirm or cancel close the form with or without the
 * chosen rows as return data. Rows are compared through their joined number column in entry order.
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

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class DataCopyTriggerF7FormPluginTest {
	private static FormView run(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(
				Stream.of("dc.trigger.DataCopyTriggerF7FormPlugin", "--data", "src/test/resources/dc/trigger/picker.json"),
				Stream.of(args)).toArray(String[]::new));
	}

	private static String numbers(FormView view) {
		// Joins the number of every entryentity row with commas, so an empty grid yields an empty
		// string.
		return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("number")).collect(Collectors.joining(","));
	}

	@Test
	void listsTheTriggersThatMatchTheParams() throws Exception {
		// Both params must match: type RP together with ORD, which matches inside T-ORDER, leave
		// only that trigger.
		FormView view = run("--param", "params={\"ds_srcsys_type_number\":\"RP\",\"number\":\"ORD\"}");
		assertEquals("T-ORDER", numbers(view));
		kd.bos.dataentity.entity.DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
		// The first row also carries the trigger's link, source system and system type columns,
		// read here in one fixed order.
		assertEquals("11,订单同步,5,manual,LINK-EAS,EAS01,ERP,企业资源", Stream.of("id", "name", "total_count", "trigger_type",
				"dblink_number", "ds_srcsys_number", "ds_srcsys_type_number", "ds_srcsys_type_name").map(row::getString)
				.collect(Collectors.joining(",")));
		// The params combine: name 客户 together with number ORD matches nothing, while name 客户
		// alone picks T-CUST.
		assertEquals("", numbers(run("--param", "params={\"name\":\"客户\",\"number\":\"ORD\"}")));
		assertEquals("T-CUST", numbers(run("--param", "params={\"name\":\"客户\"}")));
	}

	@Test
	void searchFindsByNumberNameAndSourceSystem() throws Exception {
		FormView view = run("search:searchap=CUST");
		assertEquals("T-CUST", numbers(view));
		Host.act(view, "search:searchap=订单");
		assertEquals("T-ORDER", numbers(view));
		Host.act(view, "search:searchap=金蝶");
		// A source-system term matches both triggers, and they are listed in entry order.
		assertEquals("T-ORDER,T-CUST", numbers(view));
		Host.act(view, "search:searchap=XYZ");
		assertEquals("", numbers(view));
	}

	@Test
	void confirmReturnsTheSelectedRows() throws Exception {
		// Confirm with no row selected only tips and does not close the form.
		FormView view = run("click:btn_confirm");
		assertEquals("请至少选择 1 条记录!", Journal.last("tip"));
		assertTrue(Journal.texts("close").isEmpty());
		// Row index 1 is T-CUST with id 12. The return data is a list with one map per chosen row,
		// and each map has ten keys.
		Host.act(view, "row:entryentity=1");
		Host.act(view, "click:btn_confirm");
		@SuppressWarnings("unchecked")
		Map<String, Object> picked = ((List<Map<String, Object>>) view.getReturnData()).get(0);
		assertEquals(10, picked.size());
		assertEquals(12L, ((Number) picked.get("id")).longValue());
		assertEquals("T-CUST", picked.get("number"));
		assertEquals("LINK-EAS", picked.get("dblink_number"));
		assertEquals(List.of("isc_data_copy_trigger_f7"), Journal.texts("close"));
		// After the new run the journal again holds a single close, and cancel leaves the return
		// data null.
		view = run("click:btn_cancel");
		assertEquals(null, view.getReturnData());
		assertEquals(List.of("isc_data_copy_trigger_f7"), Journal.texts("close"));
	}
}
