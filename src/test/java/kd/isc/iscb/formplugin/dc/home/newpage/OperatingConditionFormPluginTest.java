/*
 * Tests the operating condition chart on operating.json. On open it charts the top failed data
 * copy schemas, and each inst_type change redraws it for that kind. chart strips the control
 * prefix from the last control entry, leaving "[axis[categories], unit] [series[values]]".
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class OperatingConditionFormPluginTest {
	/** The chart the user sees last: its axes and series. */
	private static String chart(FormView view) {
		return Journal.last("control").replace("barchartap: chart ", "");
	}

	private static FormView open() throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.of(
				"dc.home.newpage.OperatingConditionFormPlugin", "--data", "src/test/resources/dc/home/operating.json").toArray(String[]::new));
	}

	@Test
	void chartsTheTop5FailedDataCopySchemas() throws Exception {
		open();
		assertEquals("[集成方案[客户同步方案, 一个名字非常非常非常长的物料同], 数量/条] [失败数量TOP5[1, 2]]", chart(null));
	}

	@Test
	void chartsTheTop5FailedOfTheKindChosen() throws Exception {
		FormView view = open();
		// The API chart's series title differs from the other kinds, and switching back to
		// data_schema gives the same chart as on open.
		Host.act(view, "set:inst_type=service_flow");
		assertEquals("[服务流程[审批流], 数量/条] [失败数量TOP5[1]]", chart(view));
		Host.act(view, "set:inst_type=api_integrate");
		assertEquals("[API[查询订单, 脚本API], 数量/条] [失败实例TOP5[1, 2]]", chart(view));
		Host.act(view, "set:inst_type=message");
		assertEquals("[单据消息任务[订单订阅], 数量/条] [失败数量TOP5[1]]", chart(view));
		Host.act(view, "set:inst_type=data_schema");
		assertEquals("[集成方案[客户同步方案, 一个名字非常非常非常长的物料同], 数量/条] [失败数量TOP5[1, 2]]", chart(view));
	}
}
