/*
 * Checks the message queue server list against its stored rows: the licence columns after loading,
 * then reconnect, disable, enable and modify on selected rows, and the number hyperlink. Each test
 * starts the data with MqData.start, opens the list with mq.MqServerListPlugin, then plays actions
 * as strings through act. Results are read from error boxes, from the kinds in Journal, or from
 * the stored rows through field.
 */
package kd.isc.iscb.formplugin.mq;

import static kd.isc.iscb.formplugin.mq.MqData.act;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The list of message queue servers: licence columns, enable, reconnect, disable, modify, hyperlink. */
class MqServerListPluginTest {
	/**
	 * Reads the column from the stored isc_mq_server row, so the asserts check what the plugin
	 * saved and not what the list shows.
	 */
	private static String field(Object id, String field) {
		return Store.get("isc_mq_server", id).getString(field);
	}

	@Test
	void licenceColumnsShowTheRefusedLicence() throws Exception {
		MqData.start(1);
		MqData.list("isc_mq_server", "mq.MqServerListPlugin");
		assertEquals("expired", field(701, "license_info"));
		assertEquals("0", field(706, "license_sn"));
	}

	@Test
	void enableReconnectDisableOnTheServersConnection() throws Exception {
		// The broker socket is closed when the try ends, and its local port is passed to start.
		try (ServerSocket broker = MqData.broker()) {
			MqData.start(broker.getLocalPort());
			FormView list = act(MqData.list("isc_mq_server", "mq.MqServerListPlugin"), "op:reconnect");
			assertEquals("请至少选择一行!", MqData.errorBox());
			act(list, "select:701,702", "op:reconnect");
			assertEquals("只能选择一行!", MqData.errorBox());
			// A two-row disable is refused with the same one-row message, so two such control
			// messages are journalled and both rows keep enable "1".
			act(list, "select:702,706", "op:disable");
			assertEquals(2, Journal.texts("control").stream().filter("message: text=只能选择一行!"::equals).count());
			assertEquals("1/1", field(702, "enable") + "/" + field(706, "enable"));
			act(list, "select:701", "op:reconnect");
			assertEquals("服务未启用，禁止重连操作", Journal.last("error"));
			// No new selection is given here, so the asserts expect row 701 from the last select
			// to still apply; while it is enabled, modify gives only a tip.
			act(list, "op:enable", "op:modify");
			assertEquals("1", field(701, "enable"));
			assertEquals("方案启用中，请先禁用后修改。", Journal.last("tip"));
			act(list, "op:reconnect");
			assertEquals("重连成功!", Journal.last("success"));
			// Modify on the disabled row gives no second tip, so the tip count stays at 1.
			act(list, "op:disable", "op:modify");
			assertEquals("0", field(701, "enable"));
			assertEquals(1, Journal.texts("tip").size());
			// Row 704's enable fails to connect, so it stays "0" and the error box names the
			// server and its address.
			act(list, "select:704", "op:enable");
			assertEquals("0", field(704, "enable"));
			assertTrue(MqData.errorBox().startsWith("连接消息队列服务(mqs1)失败：127.0.0.1:2"), MqData.errorBox());
		}
	}

	@Test
	void hyperlinkOpensTheFormOfTheServersType() throws Exception {
		MqData.start(1);
		// The number link opens the form for the row's type: a plain server for 701, isc_mq_custom
		// for 703, and an error for a connection type that does not exist.
		FormView list = act(MqData.list("isc_mq_server", "mq.MqServerListPlugin"), "link:number=0");
		assertEquals("isc_mq_server pk=701", Journal.last("open"));
		act(list, "link:number=2");
		assertEquals("isc_mq_custom pk=703", Journal.last("open"));
		act(list, "link:number=4");
		assertEquals("根据消息队列服务工厂类路径未找到该类。：连接类型（gone_mq）不存在。如需使用该工厂类，需联系集成云部门人员提供对应部署包。",
				Journal.last("error"));
	}
}
