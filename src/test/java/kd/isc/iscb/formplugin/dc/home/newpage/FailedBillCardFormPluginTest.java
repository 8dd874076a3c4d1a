/*
 * Tests the failed-items card on failed.json, whose data copy, service flow, API and message tabs
 * each list failures in an entry grid. The total label follows the row count of the chosen tab.
 * More opens the matching filtered list, and a link opens the failed item. rows flattens an entry
 * with fields joined by "," and rows by ";", and String.valueOf makes a missing value print as
 * "null". total reads the failedtotal label.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class FailedBillCardFormPluginTest {
	private static FormView run(String... actions) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(
				Stream.of("dc.home.newpage.FailedBillCardFormPlugin", "--data", "src/test/resources/dc/home/failed.json"),
				Stream.of(actions)).toArray(String[]::new));
	}

	private static String rows(FormView view, String entry, String... fields) {
		return view.getModel().getEntryEntity(entry).stream()
				.map(r -> Stream.of(fields).map(f -> String.valueOf(r.get(f))).collect(Collectors.joining(",")))
				.collect(Collectors.joining(";"));
	}

	private static String total(FormView view) {
		return ((Label) view.getControl("failedtotal")).getText();
	}

	@Test
	void listsTheFailuresOfEachTab() throws Exception {
		FormView view = run();
		// Counts drive the state: 10 total with 7 succeeded and 3 failed shows partial success,
		// while 10 with 0 and 10 shows failure. Two rows make the total 2.
		assertEquals("该方案可能被删除,E-102,10,7,3,部分成功;订单同步,E-101,10,0,10,失败", rows(view, "entry_dc",
				"trigger_name", "exec_number", "total_count2", "success_line2", "failed_count2", "state"));
		assertEquals("2", total(view));
		kd.bos.host.Host.act(view, "tab:tabap=serviceflow");
		// The service flow tab also has two rows, so the total stays 2, and the message tab's
		// single row later sets it to 1.
		assertEquals("SF-9,该流程可能被删除,P-202,1,失败;SF-1,审批流,P-201,2,失败", rows(view, "entry_sf",
				"flow_number", "flow_name", "flow_inst", "version", "flow_state"));
		assertEquals("2", total(view));
		kd.bos.host.Host.act(view, "tab:tabap=api_integrate");
		assertEquals("isc_apic_webapi,查询订单,API-31,失败,{},timeout", rows(view, "entry_api",
				"type", "api_name", "api_number", "api_state", "api_param", "api_result"));
		kd.bos.host.Host.act(view, "tab:tabap=message");
		assertEquals("M-401,SUB-41,订单订阅,失败,billno,DS-ERP", rows(view, "entry_msg",
				"msg_number", "sub_number", "sub_name", "sub_state", "sub_key", "tar_sys"));
		assertEquals("1", total(view));
	}

	@Test
	void moreOpensTheListOfTheTab() throws Exception {
		// More is clicked on the default data copy tab, then on each tab in turn and back to data
		// copy. The data copy filter also takes state P, while the others take only their failed
		// state.
		run("click:more", "tab:tabap=serviceflow", "click:more", "tab:tabap=api_integrate", "click:more", "tab:tabap=message",
				"click:more", "tab:tabap=datacopy", "click:more");
		assertEquals(List.of("list isc_data_copy_execution filter=[state = F or (state = P)]", "list isc_sf_proc_inst filter=[state = Failed]",
				"list isc_apic_log filter=[state = F]", "list isc_mq_bill_data_task filter=[state = F]",
				"list isc_data_copy_execution filter=[state = F or (state = P)]"), Journal.texts("open"));
	}

	@Test
	void aLinkOpensTheFailedItem() throws Exception {
		// Links go by row index: data copy row 1 opens execution 101, flow row 1 opens the editor
		// captioned P-201, API row 0 opens log 301 and message row 0 opens task 401.
		run("link:exec_number=1", "tab:tabap=serviceflow", "link:flow_inst=1", "tab:tabap=api_integrate", "link:api_number=0",
				"tab:tabap=message", "link:msg_number=0");
		List<String> open = Journal.texts("open");
		assertEquals("isc_data_copy_execution \"执行结果\" pk=101", open.get(0));
		assertEquals("isc_service_flow_editor \"P-201\"", open.get(1).substring(0, open.get(1).indexOf(" {")));
		assertEquals(List.of("isc_apic_log pk=301", "isc_mq_bill_data_task pk=401"), open.subList(2, 4));
	}

	@Test
	void theLinkOfAnApiWithSeveralFailuresOpensTheRowsLog() throws Exception {
		FormView view = run();
		// A second failed log for API 31 is inserted after the card has loaded.
		try (java.sql.Connection cn = kd.bos.host.Databases.connect("ISCB"); java.sql.Statement st = cn.createStatement()) {
			st.execute("insert into t_iscb_apic_log (fid, fapi_type, fapi_ref, fstate, fparams, fresult, fstart_time)"
					+ " values (302, 'isc_apic_webapi', 31, 'F', '{}', 'refused', '2024-01-01 10:00:00')");
		}
		kd.bos.host.Host.act(view, "tab:tabap=api_integrate");
		// Row 1 opens the new log 302, so the API tab is expected to reload from the database when
		// it is chosen.
		kd.bos.host.Host.act(view, "link:api_number=1");
		assertEquals("isc_apic_log pk=302", Journal.last("open"));
	}
}
