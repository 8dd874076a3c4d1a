package kd.isc.iscb.formplugin.dc.home.newpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class FocusViewCardFormPluginTest {
	private static FormView run(String... actions) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(
				Stream.of("dc.home.newpage.FocusViewCardFormPlugin", "--data", "src/test/resources/dc/home/focus.json"),
				Stream.of(actions)).toArray(String[]::new));
	}

	private static String counts(FormView view, String... fields) {
		return Stream.of(fields).map(f -> String.valueOf(view.getModel().getValue(f))).collect(Collectors.joining(","));
	}

	@Test
	void countsTheFailuresOfTheLast36Hours() throws Exception {
		FormView view = run();
		// The difference in milliseconds divided by 3,600,000 gives hours; the default period
		// spans 36.
		long hours = (((Date) view.getModel().getValue("end_time")).getTime() - ((Date) view.getModel().getValue("start_time")).getTime()) / 3600_000L;
		assertEquals(36, hours);
		assertEquals("1,2,1,1,1", counts(view, "exec_failed", "event_failed", "api_failed", "mq_failed", "flow_failed"));
	}

	@Test
	void tabsAndPeriodsRecount() throws Exception {
		// Each period or tab change recounts, so the counts below are those of "thirty". The tab
		// audit and the period week are both refused.
		FormView view = run("set:date_list=seven", "tab:tabap=suc_log", "set:date_list=thirty", "tab:tabap=running_task",
				"tab:tabap=audit", "set:date_list=week");
		assertEquals("2,8,1,2,1", counts(view, "exec_failed", "event_failed", "api_failed", "mq_failed", "flow_failed"));
		assertEquals("1,1,0,1", counts(view, "exec_suc", "api_suc", "mq_suc", "flow_suc"));
		assertEquals("1,1,1", counts(view, "exec_run", "api_run", "flow_run"));
		assertEquals("不存在的日志类型:audit", Journal.last("tip"));
		assertTrue(Journal.last("exception").endsWith("不支持的日期date_list:week，请选择today,seven,thirty,ninety,year,all这些类型"));
	}

	@Test
	void theYearAndAllPeriodsReachBackFarEnough() throws Exception {
		FormView view = run("set:date_list=year");
		// The all period adds one failed execution older than a year; the event count stays 8.
		assertEquals("2,8", counts(view, "exec_failed", "event_failed"));
		Host.act(view, "set:date_list=all");
		assertEquals("3,8", counts(view, "exec_failed", "event_failed"));
	}

	@Test
	void aCountOpensItsListForTheTabAndPeriod() throws Exception {
		run("click:dc_log", "click:event_log", "tab:tabap=suc_log", "click:flow_su", "set:date_list=seven", "click:api_su",
				"tab:tabap=err_log", "click:event_log", "tab:tabap=running_task", "click:dc_run", "click:msg_log");
		// Dates printed in Date.toString form, and epoch milliseconds after "_time", become T so
		// the expected strings do not depend on the clock.
		List<String> open = Journal.texts("open").stream().map(s -> s.replaceAll("\\w{3} \\w{3} \\d\\d [\\d:]{8} \\w+ \\d{4}", "T")
				.replaceAll("_time\":\\d+", "_time\":T")).collect(Collectors.toList());
		assertEquals(List.of("list isc_data_copy_exec_log \"近36小时失败的执行日志\" filter=[state = F and (created_time >= T) and (created_time < T)]",
				"isc_con_evt_que \"失败的事件触发日志\" {\"end_time\":T,\"name\":\"EAS\",\"start_time\":T,\"state\":\"F\",\"dblink\":\"61\"}",
				"list isc_sf_proc_inst \"近36小时已结束的流程实例\" filter=[state = Complete and (created_time >= T) and (created_time < T)]",
				"list isc_apic_log \"近7天成功的集成API日志\" filter=[state = S and (start_time >= T) and (start_time < T)]",
				"isc_con_evt_que \"失败的事件触发日志\" {\"end_time\":T,\"name\":\"星空\",\"start_time\":T,\"state\":\"F\",\"dblink\":\"62\"}",
				"list isc_data_copy_execution \"近7天执行中的执行结果\" filter=[state = R and (modifytime >= T) and (modifytime < T)]",
				"list isc_mq_bill_data_task \"近7天执行中的单据消息任务监控\" filter=[state = R and (created_time >= T) and (created_time < T)]"), open);
	}

	@Test
	void theEventDrillDownOpensTheQueueOnItsPeriod() throws Exception {
		FormView queue = Host.act(run("click:event_log"), "focus:isc_con_evt_que");
		// The queue form shows the period and the failed state in its search text.
		assertTrue(queue.getModel().getValue("search_field").toString().matches("触发起始时间：.+； 触发截止时间：.+； 状态：失败.*"));
	}
}
