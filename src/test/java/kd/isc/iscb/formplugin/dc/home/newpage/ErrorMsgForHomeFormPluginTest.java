/*
 * Tests the home page error message plugin. With error.json it opens a business message that the
 * log cleaning task has failed three times, carrying the failure detail. With links.json it opens
 * nothing.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;

class ErrorMsgForHomeFormPluginTest {
	@Test
	void warnsOnlyWhileTheLogCleaningFails() throws Exception {
		PrintStream out = new PrintStream(OutputStream.nullOutputStream());
		ConsoleHost.play(out, "dc.home.newpage.ErrorMsgForHomeFormPlugin", "--data", "src/test/resources/dc/home/error.json");
		String open = Journal.last("open");
		assertTrue(open.startsWith("isc_biz_message {\"message\":\"集成云日志清理任务已经累计失败3次。\\r\\n若开启了ES转储"), open);
		assertTrue(open.contains("\"detail\":\"es down\""), open);
		// another object's failures, or none, give no warning
		ConsoleHost.play(out, "dc.home.newpage.ErrorMsgForHomeFormPlugin", "--data", "src/test/resources/dc/home/links.json");
		// The count is zero even though the first run opened a form, so each play is expected to
		// start from an empty journal.
		assertEquals(0, Journal.texts("open").size());
	}
}
