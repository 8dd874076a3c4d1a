/*
 * Checks the publisher and subscriber topic lists. It covers how `set_mq_server` validates a
 * selection and writes the chosen server, and how enabling or disabling a subscriber starts or
 * stops its listener. A local ServerSocket stands in as a reachable broker for that. It also opens
 * lists related to a subscriber. `servers` reads `fmq_server` straight from the ISCB database, to
 * check what was written.
 */
package kd.isc.iscb.formplugin.mq;

import static kd.isc.iscb.formplugin.mq.MqData.act;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import kd.bos.host.Databases;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The lists of publishing and subscribing topics: their MQ server, the subscribers' listeners and related lists. */
class MessageTopicListPluginTest {
	/**
	 * Rows are listed by id as `fid=server`, and a null server prints as `null`.
	 */
	private static String servers(String table) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection cn = Databases.connect("ISCB");
				ResultSet rs = cn.createStatement().executeQuery("select fid, fmq_server from " + table + " order by fid")) {
			while (rs.next()) {
				sb.append(rs.getLong(1)).append('=').append(rs.getObject(2)).append(' ');
			}
		}
		return sb.toString().trim();
	}

	@Test
	void setMqServerOfDisabledTopics() throws Exception {
		MqData.start(1);
		FormView list = act(MqData.list("isc_mq_publisher", "mq.AbstractMessageTopicListPlugin"), "op:set_mq_server");
		assertEquals("请选择需要操作的数据。", Journal.last("error"));
		// Ids 1 to 101 exceed the limit of 100 rows.
		act(list, "select:" + java.util.stream.IntStream.rangeClosed(1, 101).mapToObj(String::valueOf)
				.collect(java.util.stream.Collectors.joining(",")), "op:set_mq_server");
		assertEquals("最多选择100条数据。", Journal.last("error"));
		// Topic 913 is enabled, and only disabled topics can change server.
		act(list, "select:911,913", "op:set_mq_server");
		assertEquals("请选择使用状态为“禁用”的数据。", Journal.last("error"));
		// Picking two servers in the picker and closing is rejected, since exactly one is
		// required.
		act(list, "select:911,912", "op:set_mq_server", "focus:isc_mq_server", "select:701,702", "focus:parent",
				"close:set_mq_server");
		assertEquals("list isc_mq_server \"消息队列服务器\" callback=set_mq_server", Journal.texts("open").get(0));
		assertEquals("请选择一个消息队列服务器。", Journal.last("error"));
		act(list, "op:set_mq_server", "focus:isc_mq_server", "select:702", "focus:parent", "close:set_mq_server");
		assertEquals("设置消息服务器成功。", Journal.last("success"));
		// 911 and 912 now point at 702, and the enabled 913 keeps 701.
		assertEquals("911=702 912=702 913=701", servers("t_iscb_mq_publisher"));

		// Only subscriber 901 changes, to 704; 903 has no server.
		list = act(MqData.list("isc_mq_subscriber", "mq.MessageSubscriberListPlugin"), "select:901",
				"op:set_mq_server", "focus:isc_mq_server", "select:704", "focus:parent", "close:set_mq_server");
		assertEquals("901=704 902=702 903=null", servers("t_iscb_mq_subscriber"));
	}

	@Test
	void theSubscriberShowsItsNewServer() throws Exception {
		MqData.start(1);
		// The callback may carry the chosen server ids directly, without the picker.
		act(MqData.list("isc_mq_subscriber", "mq.MessageSubscriberListPlugin"), "select:901", "op:set_mq_server",
				"close:set_mq_server=[704]");
		assertEquals(704L, Store.get("isc_mq_subscriber", 901L).getLong("mq_server"));
	}

	@Test
	void subscribersListenWhenEnabled() throws Exception {
		// The open socket accepts connections, so server 701's listener can start on that port.
		try (ServerSocket broker = MqData.broker()) {
			MqData.start(broker.getLocalPort());
			FormView list = MqData.list("isc_mq_subscriber", "mq.MessageSubscriberListPlugin");
			assertEquals("billlistap: rows=2 [901:sub1, 902:sub2]", Journal.last("control"));
			// Subscriber 902 is enabled, so modifying it is refused.
			act(list, "select:902", "op:modify");
			assertEquals("方案启用中，请先禁用后修改。", Journal.last("tip"));
			// Modifying the disabled 901 adds no tip. Enabling it registers a listener on 701, and
			// disabling it journals `-`.
			act(list, "select:901", "op:modify", "op:enable");
			assertEquals(1, Journal.texts("tip").size());
			assertEquals("sub1: 701", Journal.last("listener"));
			act(list, "op:disable");
			assertEquals("sub1: -", Journal.last("listener"));
			// 902's server is not reachable, so re-enabling shows an error box, while the stored
			// flag reads `1`.
			act(list, "select:902", "op:disable", "op:enable");
			assertEquals("当前MQ服务配置信息不正确，请修改正确后在MQ服务列表界面点击\"重连\".", MqData.errorBox());
			assertEquals("1", Store.get("isc_mq_subscriber", 902).getString("enable"));
		}
	}

	@Test
	void relatedListsOfASubscriber() throws Exception {
		MqData.start(1);
		// The message log is filtered by queue 901, and the flow and trigger lists are filtered by
		// the ids related to the subscriber.
		FormView list = act(MqData.list("isc_mq_subscriber", "mq.MessageSubscriberListPlugin"), "select:901", "op:show_log",
				"op:isc_service_flow", "op:isc_data_copy_trigger");
		assertEquals("list isc_mq_data_received filter=[message_queue = 901]", Journal.texts("open").get(0));
		assertEquals("list isc_service_flow filter=[id in [961]]", Journal.texts("open").get(1));
		assertEquals("list isc_data_copy_trigger \"启动方案列表\" filter=[id in [951]]", Journal.texts("open").get(2));
		act(list, "select:902", "op:isc_data_copy_trigger");
		assertEquals("没有关联的单据。", Journal.last("tip"));
		// The number link on row 1 opens subscriber 902.
		act(list, "link:number=1");
		assertTrue(Journal.last("open").startsWith("isc_mq_subscriber pk=902"), Journal.last("open"));
	}
}
