/*
 * Checks the message queue server form: the type combo, and how each type toggles save and the
 * address panel. It covers the duplicate and required-address checks on save, the licence
 * messages, enabling and disabling, and the custom type's own form. `Factory` is the class that
 * the data's custom connection type names. `newServer` restarts the host with server 701 on an
 * unusable port and opens a new bill.
 */
package kd.isc.iscb.formplugin.mq;

import static kd.isc.iscb.formplugin.mq.MqData.act;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;

/** The message queue server form: type combo, type change, save checks, licence messages, enable/disable, type form. */
class MqServerFormPluginTest {
	/** A message queue server factory that a connection type of the data names. */
	public static class Factory implements MessageQueueServerFactory {
	}

	private static FormView newServer() throws Exception {
		MqData.start(1);
		return MqData.bill("isc_mq_server", null, "mq.MqServerFormPlugin");
	}

	@Test
	void typeComboAndTypeChange() throws Exception {
		FormView view = newServer();
		// Opening a new server journals the two licence messages first.
		assertEquals(Arrays.asList("检查到许可失效，请及时续期或者购买许可。", "当前许可不足，仅新增内部RabbitMQ类型消息队列服务有效，请及时购买许可。"),
				Journal.texts("message"));
		// The combo ends with the custom type `my_mq`, taken from the connection types in the
		// data.
		assertTrue(Journal.texts("control").get(0).endsWith("ExternalMsmq=外部MSMQ, my_mq=自定义MQ]"), Journal.texts("control").get(0));
		// Type `bad_mq` names a factory class that does not exist, so the form errors, disables
		// save and hides the panel.
		act(view, "set:type=bad_mq");
		assertTrue(Journal.last("error").contains("no.such.Factory"), Journal.last("error"));
		assertEquals(Arrays.asList("bar_save: enabled=false", "flexpanelap: visible=false"), Journal.texts("control").subList(1, 3));
		// `my_mq` enables save with the panel hidden, while `ExternalKafka` enables save and shows
		// the panel.
		act(view, "set:type=my_mq", "set:type=ExternalKafka");
		assertEquals(Arrays.asList("bar_save: enabled=true", "flexpanelap: visible=false", "bar_save: enabled=true",
				"flexpanelap: visible=true"), Journal.texts("control").subList(3, 7));
	}

	@Test
	void saveChecksEachTypesAddress() throws Exception {
		FormView view = act(newServer(), "set:number=r2", "set:type=ExternalRabbit", "op:save");
		assertEquals("服务器IP、端口不能为空!", Journal.last("tip"));
		// The same IP, port and default vhost `/` match an existing server, so saving is refused.
		act(view, "set:server_ip=127.0.0.1", "set:server_port=1", "op:save");
		assertEquals("已存在相同的配置，请检查服务器IP、端口和虚拟主机!", Journal.last("tip"));
		assertEquals("/", view.getModel().getValue("vhost"));
		// A new vhost saves once. Switching to Kafka clears `server_ip` and requires
		// `bootstrap_servers`.
		act(view, "set:vhost=/v2", "op:save", "set:type=ExternalKafka", "op:save");
		assertEquals(1, Journal.texts("saved").size());
		assertEquals("连接地址不能为空!", Journal.last("tip"));
		assertNull(view.getModel().getValue("server_ip"));
		act(view, "set:bootstrap_servers=127.0.0.1:1", "op:save");
		assertEquals("已存在相同的配置，请检查连接地址!", Journal.last("tip"));
		// For `ExternalMqs`, duplicates are judged on address and user together.
		act(view, "set:type=ExternalMqs", "set:bootstrap_servers=127.0.0.1:2", "set:user=u1", "op:save");
		assertEquals("已存在相同的配置，请检查连接地址和用户!", Journal.last("tip"));
		// User `u2` saves, the second save. `InternalRabbit` is refused because server 706 already
		// has that type.
		act(view, "set:user=u2", "op:save", "set:type=InternalRabbit", "op:save");
		assertEquals(2, Journal.texts("saved").size());
		assertEquals("已存在服务器类型为内部RabbitMQ的消息队列服务，该类型的消息队列服务只允许存在一个。", Journal.last("tip"));
		assertEquals(16, Journal.texts("message").size());

		view = newServer();
		// Deleting 706 lets a new internal server save as 9999, and its `server_ip` is not kept.
		Store.delete("isc_mq_server", 706);
		act(view, "set:type=InternalRabbit", "set:server_ip=x", "op:save");
		assertEquals("InternalRabbit", Store.get("isc_mq_server", 9999L).getString("type"));
		assertNull(Store.get("isc_mq_server", 9999L).get("server_ip"));
	}

	@Test
	void enableDisableModifyAndTheTypesOwnForm() throws Exception {
		MqData.start(1);
		// Server 702 is enabled, so modify is refused, and it has no licence.
		FormView view = act(MqData.bill("isc_mq_server", 702, "mq.MqServerFormPlugin"), "op:modify");
		assertEquals("方案启用中，请先禁用后修改。", Journal.last("tip"));
		assertEquals("当前连接没有许可！", Journal.last("message"));
		// Disable stores `0`. Enabling fails to reach `kafka1`, and the flag stays `0`.
		act(view, "op:disable", "op:enable");
		assertEquals("0", Store.get("isc_mq_server", 702).getString("enable"));
		assertTrue(MqData.errorBox().startsWith("连接消息队列服务(kafka1)失败"), MqData.errorBox());

		// The list's link on row 0 opens server 701, and saving it as `my_mq` opens that type's
		// own form for 701.
		view = act(MqData.list("isc_mq_server", "mq.MqServerListPlugin"), "link:number=0", "focus:isc_mq_server",
				"set:type=my_mq", "op:save");
		assertEquals("isc_mq_custom pk=701", Journal.last("open"));
		assertEquals("my_mq", Store.get("isc_mq_server", 701).getString("type"));
	}
}
