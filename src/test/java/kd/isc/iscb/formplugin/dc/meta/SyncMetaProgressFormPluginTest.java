/*
 * Plays the sync-metadata progress dialog through the console host and checks each stage of the
 * progress bar: not started, executing, finished or cancelled. bar keeps only the bar's control
 * entries in journal order, so an assertion compares the bar's whole history. The tests cover
 * refusal for a data source without a licence, a missing data source id, answering No, stop and
 * exit, and a direct call to execute.
 */
package kd.isc.iscb.formplugin.dc.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.ProgressBar;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class SyncMetaProgressFormPluginTest {
	private static FormView run(String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.meta.SyncMetaProgressFormPlugin", "--data", "src/test/resources/dc/meta/meta.json"),
				Stream.of(args)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	private static List<String> bar() {
		// Filters by prefix because the control journal also holds entries for other controls.
		return Journal.texts("control").stream().filter(t -> t.startsWith("progressbarap")).toList();
	}

	@Test
	void syncIsRefusedWithoutALicence() throws Exception {
		// The bar is polled once before the click and once after the Yes answer, which gives the
		// three entries asserted below; the run ends at 100% with the licence message and nothing
		// is saved.
		run("--param", "datasourceid=11", "progress:progressbarap", "click:btnok", "confirm:execute=Yes", "progress:progressbarap");
		assertEquals(List.of("progressbarap: 0%  未开始 ", "progressbarap: 0%  开始执行 ...", "progressbarap: 100% 连接没有许可"), bar());
		assertEquals(1, Journal.texts("confirm").size());
		assertTrue(Journal.texts("saved").isEmpty());
		// Without a datasourceid param the dialog reports an error and hides the sync-all control.
		run();
		assertEquals("数据源ID为空！", Journal.last("error"));
		assertEquals("sync_all: visible=false", Journal.last("control"));
	}

	@Test
	void answeringNoResetsAndStopAndExitEndTheDialog() throws Exception {
		FormView view = run("--param", "datasourceid=11", "click:btnsync_all", "confirm:execute=No", "click:btnok", "click:btnstop",
				"progress:progressbarap", "click:btnexit");
		assertEquals(false, view.getModel().getValue("is_sync_all"));
		// Answering No leaves is_sync_all false, and after stop the bar's last entry is the
		// cancelled state.
		assertEquals(List.of("progressbarap: 0%  开始执行 ...", "progressbarap: 0%  开始执行 ...", "progressbarap: 0%  已取消执行 "), bar());
		assertEquals("isc_sync_meta_progress", Journal.last("close"));
	}

	@Test
	void executeFillsTheProgressOfThePage() throws Exception {
		FormView view = run("--param", "datasourceid=11", "click:btnok");
		((AbstractProgressBarFormPlugin) view.getPlugins().get(0)).execute(view.getPageId());
		Host.act(view, "progress:progressbarap=3");
		int percent = ((ProgressBar) view.getControl("progressbarap")).getPercent();
		assertTrue(percent > 0 && percent < 100, String.valueOf(percent));
	}
}
