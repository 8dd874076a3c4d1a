/*
 * Replays the resource history list over the trace data file with the selected rows and an
 * operation, then checks the tips, the opened forms and the stored resource. The diff operation
 * needs two versions of one bill and shows the older one as A. Restore needs a single row that is
 * not the current version, and it writes the older values back into the store.
 */
package kd.isc.iscb.formplugin.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.host.Store;

class ResourceHistoryListPluginTest {
	private static void run(String... actions) throws Exception {
		// The fixed head comes first and the given actions follow in order.
		String[] args = Stream.concat(Stream.of("trace.ResourceHistoryListPlugin", "--list", "--data", IscBizTraceTest.DATA),
				Stream.of(actions)).toArray(String[]::new);
		ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	@Test
	void diffComparesTwoVersionsOfOneResourceOlderFirst() throws Exception {
		// A single row cannot be compared.
		run("select:41", "op:diff_comp");
		assertEquals("请选择两行数据。", Journal.last("tip"));
		// Rows 41 and 43 belong to different bills, so a message form opens instead of the
		// comparison.
		run("select:41,43", "op:diff_comp");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"所选资源不属于同一个单据。\""));
		// Even when the newer row 42 is listed first, the older version 41 is shown as A.
		run("select:42,41", "op:diff_comp");
		// different operations: only the keys both versions have; the flow definitions parsed
		assertEquals("isc_diff_comp \"数据差异对比_订单同步\" {\"A\":{\"id\":701,\"number\":\"DC-1\",\"name\":\"订单同步\",\"define_json_tag\":{\"step\":1}},"
				+ "\"B\":{\"id\":701,\"number\":\"DC-1\",\"name\":\"订单同步V3\",\"define_json_tag\":{\"step\":3}},\"entity\":\"isc_data_copy\"}",
				Journal.texts("open").get(0));
	}

	@Test
	void restoreBringsBackAnOlderVersion() throws Exception {
		// Restore takes exactly one row.
		run("select:41,42", "op:restore");
		assertEquals("只能选择一行", Journal.last("tip"));
		// Row 42 is the current version, so nothing is restored and the name stays V3.
		run("select:42", "op:restore");
		assertEquals("已是当前版本", Journal.last("tip"));
		assertEquals("订单同步V3", Store.get("isc_data_copy", 701L).get("name"));
		// Restoring 41 writes the old name back to row 701 and leaves the stored row with old set
		// to true.
		run("select:41", "op:restore");
		assertEquals("订单同步", Store.get("isc_data_copy", 701L).get("name"));
		assertEquals(true, Store.get("isc_data_copy", 701L).get("old"));
	}
}
