/*
 * Replays the retry operation of the message starter log list on messages 991, 993 and 992 from
 * log.json. It checks the success message, the error text and the service flow instances stored
 * for each.
 */
package kd.isc.iscb.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.host.Store;

/** The log of messages that start services: starting a service again from its message. */
class MqStarterLogListPluginTest {
	/**
	 * Each retry starts a fresh list with one row selected, so each call is independent of the
	 * last.
	 */
	private static void retry(String id) throws Exception {
		ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "log.MqStarterLogListPlugin", "--list",
				"--data", "src/test/resources/log/log.json", "select:" + id, "op:retry");
	}

	@Test
	void retryStartsTheFlowOfTheMessage() throws Exception {
		retry("991");
		assertEquals("重试完成。", Journal.last("success"));
		// Index 1 is the instance the retry added after the data's own. The single row left after
		// retrying 992 shows each play starts again from the file, and 992 adds no instance.
		assertEquals("Complete", Store.rows("isc_sf_proc_inst").get(1).getString("state"));
		retry("993");
		assertEquals("节点开始(s)没有满足条件的后续连线。", Store.rows("isc_sf_proc_inst").get(1).getString("error_msg"));
		retry("992");
		assertEquals("message: text=消息(m2)没有指明服务流程(flow)。", Journal.last("control"));
		assertEquals(1, Store.rows("isc_sf_proc_inst").size());
	}
}
