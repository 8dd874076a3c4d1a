/*
 * Tests the home page navigation cards. opened plays a card plugin with its clicks, checks the
 * card's app is iscb, and turns every shown parameter into text through show. show also requires
 * every opened list to carry app iscb.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** The home page's navigation cards: each link opens its list (in a tree form, where one is named) in the app iscb. */
class NavigationCardsTest {
	private static List<String> opened(String... args) throws Exception {
		FormView view = ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
		assertEquals("iscb", view.getFormShowParameter().getAppId());
		return Host.shown(view).stream().map(NavigationCardsTest::show).collect(Collectors.toList());
	}

	private static String show(FormShowParameter p) {
		// Each shown parameter is cast to ListShowParameter, so a card that opens a non-list form
		// fails with ClassCastException.
		ListShowParameter l = (ListShowParameter) p;
		assertEquals("iscb", l.getAppId());
		// Prefixes "formId>" unless the form is bos_list and appends the caption when set, so a
		// tree list with a caption prints as "isc_trigger_schema>isc_data_copy_trigger 启动方案".
		return ("bos_list".equals(l.getFormId()) ? "" : l.getFormId() + ">") + l.getBillFormId() + (l.getCaption() == null ? "" : " " + l.getCaption());
	}

	@Test
	void dataCopyCardOpensItsLists() throws Exception {
		// Both exe_result and exe_log11 open the execution result list.
		assertEquals(List.of("isc_integration_schema>isc_data_copy", "isc_conver_rule_tree>isc_value_conver_rule",
				"isc_trigger_schema>isc_data_copy_trigger 启动方案", "isc_data_copy_exec_log 执行日志", "isc_data_copy_execution 执行结果",
				"isc_data_copy_execution 执行结果"), opened("dc.home.newpage.DataCopyCardFormPlugin", "click:datacopy1",
						"click:rule", "click:trigger1", "click:exe_log", "click:exe_result", "click:exe_log11"));
	}

	@Test
	void linkManageCardOpensItsLists() throws Exception {
		assertEquals(List.of("isc_connection_type", "isc_database_link", "isc_data_source", "isc_schema_category 自定义分类"),
				opened("dc.home.newpage.LinkManageFormPlugin", "click:link_type", "click:link_setting", "click:datasource", "click:custom_cata"));
	}

	@Test
	void messageCardOpensItsLists() throws Exception {
		assertEquals(List.of("isc_mq_server 队列服务", "isc_mq_subscriber 订阅主题", "isc_mq_publisher 发布主题", "isc_mq_bill_data_task",
				"isc_mq_data_received", "isc_mq_data_published"), opened("dc.home.newpage.MessageIntegrateFormPlugin", "click:queue_service1",
						"click:subscribe_topic", "click:publish_topic1", "click:billmsgtask1", "click:msg_receive", "click:msg_send1"));
	}
}
