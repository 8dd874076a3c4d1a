/*
 * Checks the published message list's resend and the received message list's reconsume. Resend
 * needs a server on the message and a working connection to it. Reconsume routes each message to a
 * data copy, a trigger or an API, and stores the error each route meets.
 */
package kd.isc.iscb.formplugin.mq;

import static kd.isc.iscb.formplugin.mq.MqData.act;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The lists of published and received messages: sending again, consuming again. */
class MqDataListPluginTest {
	@Test
	void resendConnectsToThePublishersServer() throws Exception {
		try (ServerSocket broker = MqData.broker()) {
			MqData.start(broker.getLocalPort());
			// Message 922 has no server, so resend stops at once.
			FormView list = act(MqData.list("isc_mq_data_published", "mq.MqPublishedDataListPlugin"), "select:922", "op:resend");
			assertEquals("消息(922)没有消息队列服务器。", MqData.errorBox());
			act(list, "select:921", "op:resend");
			// With the broker open the connection is possible, but sending to `rabbit1` needs a
			// client that is not present.
			assertEquals("向消息队列服务(rabbit1)发送消息需要ExternalRabbit的客户端。", MqData.errorBox());
			// Closing the socket and restarting on the same port leaves nothing listening, so the
			// connection fails. Splitting at the full-width colon drops the varying details.
			broker.close();
			MqData.start(broker.getLocalPort());
			act(MqData.list("isc_mq_data_published", "mq.MqPublishedDataListPlugin"), "select:921", "op:resend");
			assertEquals("连接消息队列服务(rabbit1)失败", MqData.errorBox().split("：")[0]);
			assertEquals(0, Journal.texts("success").size());
		}
	}

	@Test
	void reconsumeRunsWhatTheQueueRoutesTo() throws Exception {
		MqData.start(1);
		// Message 931 starts a copy execution with the message as `$message` and fails for lack of
		// a plan. Message 932 has no trigger. Message 933 needs the API centre and ends in state
		// `F`.
		act(MqData.list("isc_mq_data_received", "mq.MqReceivedDataListPlugin"), "select:931,932,933", "op:reconsume");
		assertEquals("重做成功，请稍后刷新查看变化数据。", Journal.last("success"));
		DynamicObject exe = Store.rows("isc_data_copy_execution").get(0);
		assertEquals("{\"$message\":\"{\\\"a\\\":1}\"}", exe.getString("params"));
		assertEquals(exe.getString("number") + ": 执行记录没有集成方案。", Store.get("isc_mq_data_received", 931).getString("error"));
		assertEquals("没有订阅该消息的启动方案。", Store.get("isc_mq_data_received", 932).getString("error"));
		assertEquals("调用API需要集成API中心。", Store.get("isc_mq_data_received", 933).getString("error"));
		assertEquals("F", Store.get("isc_mq_data_received", 933).getString("state"));
	}
}
