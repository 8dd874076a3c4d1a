/*
 * Runs the search-engine log plugins, as a form on one item and as a list, against log.json. It
 * previews archived logs and reverts them. A revert asks for confirmation: No changes nothing, Yes
 * restores the data and reports success. Reverting an item already restored is refused with an
 * error. The tests read the journal's open, confirm, success and error texts and the restored rows
 * in the store.
 */
package kd.isc.iscb.formplugin.log.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.host.Store;

/** The search-engine log, as a form and as a list: preview and revert of archived logs. */
class EsLogPluginTest {
	/**
	 * The plugin and entity arguments come first and `--data` is appended last.
	 */
	private static void run(String... args) throws Exception {
		ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()),
				Stream.concat(Stream.of(args), Stream.of("--data", "src/test/resources/log/log.json")).toArray(String[]::new));
	}

	@Test
	void formPreviewsAndReverts() throws Exception {
		// The first revert is answered No and the second Yes, so only the second restores item
		// 931.
		run("log.es.EsLogFormPlugin", "--entity", "isc_es_log_item", "--pk", "931", "op:preview", "op:revert",
				"confirm:innerRevert=No", "op:revert", "confirm:innerRevert=Yes");
		assertEquals("[btn_revert: visible=true]", Journal.texts("control").toString());
		assertEquals("isc_mq_data_received {\"preview_id\":931}", Journal.texts("open").get(0));
		assertEquals("[innerRevert] 即将还原选定的历史日志，确定继续吗？", Journal.last("confirm"));
		assertEquals("还原成功。", Journal.last("success"));
		assertEquals("F", Store.get("isc_mq_data_received", 931L).getString("state"));
		// Item 932 is already restored in the data, so reverting it errors.
		run("log.es.EsLogFormPlugin", "--entity", "isc_es_log_item", "--pk", "932", "op:revert");
		assertEquals("数据已还原，请不要重复操作。", Journal.last("error"));
		// For item 54 the revert button is hidden first, and the save bar is hidden too.
		run("log.es.EsLogFormPlugin", "--entity", "isc_es_log_item", "--pk", "54", "op:preview");
		assertEquals("[btn_revert: visible=false]", Journal.texts("control").subList(0, 1).toString());
		assertEquals(true, Journal.texts("control").contains("bar_save: visible=false"));
	}

	@Test
	void listRevertsTheFocusedLog() throws Exception {
		// Reverting with no focused row only gives a tip. Focusing row 1 hides the button and row
		// 2 shows it. The billId link previews log 63, and the second revert of the same row is
		// refused.
		run("log.es.EsLogListPlugin", "--list", "item:btn_revert", "listrow:1", "listrow:2", "link:billId=2", "item:btn_revert",
				"confirm:innerRevert=Yes", "item:btn_revert", "confirm:innerRevert=Yes");
		assertEquals("请先选择需要还原的数据", Journal.last("tip"));
		assertEquals("[btn_revert: visible=false, btn_revert: visible=true]", Journal.texts("control").subList(1, 3).toString());
		assertEquals("isc_data_copy_exec_log {\"preview_id\":63}", Journal.texts("open").get(0));
		assertEquals("[innerRevert] 还原【执行日志】会将依赖的【执行结果】也一并还原，是否还原?", Journal.last("confirm"));
		assertEquals("还原成功。", Journal.last("success"));
		// Reverting execution log 63 also restored execution 53, which it depends on.
		assertNotNull(Store.get("isc_data_copy_exec_log", 63L));
		assertEquals("exe3", Store.get("isc_data_copy_execution", 53L).getString("number"));
		assertEquals("数据已还原，请不要重复操作。", Journal.last("error"));
	}
}
