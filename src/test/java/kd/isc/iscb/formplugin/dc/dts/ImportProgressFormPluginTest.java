/*
 * Runs the import progress form over the JSON files listed in the data parameter for entity
 * isc_custom_function. Progress actions drive the bar: the form saves the records, shows a final
 * text after 100%, returns true or false, and closes. The last test writes into the PageCache of
 * the form's page to hand it a download address and a text.
 */
package kd.isc.iscb.formplugin.dc.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;

class ImportProgressFormPluginTest {
	private static final String DIR = "src/test/resources/dc/dts/";

	/**
	 * Unlike the other helpers, this one adds no plugin name or fixture, so each call lists all of
	 * its arguments.
	 */
	private static FormView progress(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	@Test
	void nothingToImportHidesTheButtons() throws Exception {
		// Without a data parameter, the form reports an error and hides btnok, btnstop and
		// sync_all.
		progress("dc.dts.ImportProgressFormPlugin", "--param", "entity=isc_custom_function");
		assertEquals("未指定实体或未选择数据行！", Journal.last("error"));
		assertEquals("[btnok: visible=false, btnstop: visible=false, sync_all: visible=false]", Journal.texts("control").toString());
	}

	@Test
	void importsTheFilesThenGivesTheResultBack() throws Exception {
		// After a progress event, the imported function is saved, the bar shows completion, the
		// form returns [true] and closes.
		progress("dc.dts.ImportProgressFormPlugin", "--param", "data=" + DIR + "functions.json", "--param", "entity=isc_custom_function",
				"progress:progressbarap=50");
		assertTrue(Journal.last("saved").startsWith("isc_custom_function#71 {id=71, number=imp_fn"), Journal.last("saved"));
		assertEquals("progressbarap: 100%  完成 ", Journal.last("control"));
		assertEquals("[true]", Journal.texts("return").toString());
		assertEquals("isc_import_progress", Journal.last("close"));
		// Data lists several files separated by commas. bad.json has no rows, so the bar ends on
		// an exception text, the message names the file, and the form returns [false].
		progress("dc.dts.ImportProgressFormPlugin", "--param", "data=" + DIR + "functions.json," + DIR + "bad.json", "--param",
				"entity=isc_custom_function", "progress:progressbarap=50");
		assertEquals("progressbarap: 100% 出现异常", Journal.last("control"));
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"kd.isc.iscb.util.except.IscBizException: 文件(bad.json)中没有数据行。"));
		assertEquals("[false]", Journal.texts("return").toString());
	}

	@Test
	void aFileOfTheTaskIsOfferedAndItsTextShown() throws Exception {
		FormView view = progress("dc.dts.ImportProgressFormPlugin", "--param", "data=" + DIR + "functions.json", "--param",
				"entity=isc_custom_function");
		// The cache is keyed by the form's page id. The loop polls for progress "100" at most 100
		// times, 50 ms apart, which is about 5 seconds, and then carries on either way.
		PageCache cache = new PageCache(view.getPageId());
		for (int i = 0; i < 100 && !"100".equals(cache.get("progress")); i++) {
			Thread.sleep(50);
		}
		cache.put("url", "https://files.example/export.zip");
		cache.put("text", "已导出 3 个");
		// A progress event with url and text in the cache starts a download of that url and shows
		// the text after 100%.
		Host.act(view, "progress:progressbarap");
		assertEquals("https://files.example/export.zip", Journal.last("download"));
		assertEquals("progressbarap: 100% 已导出 3 个", Journal.last("control"));
		assertEquals("[true]", Journal.texts("return").toString());
	}
}
