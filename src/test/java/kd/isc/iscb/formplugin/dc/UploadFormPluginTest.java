/*
 * Imports uploaded JSON files into isc_metadata_schema through the upload form. Importing with no
 * file is an error. Two files import at once and show OK, while eleven go through an
 * import-progress form that closes when done. A file without data rows or not in data form is
 * reported, and the failed progress run returns false with no success message.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class UploadFormPluginTest {
	/**
	 * JUnit creates a fresh temp directory for each test.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes n one-row JSON files, s1.json to sn.json with ids 101 to 100+n, and returns their
	 * paths joined by commas for the upload action; for n=2 the ids are 101 and 102.
	 */
	private String files(int n) throws Exception {
		List<String> urls = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			Path f = dir.resolve("s" + i + ".json");
			Files.writeString(f, "[{\"id\": " + (100 + i) + ", \"number\": \"s" + i + "\"}]");
			urls.add(f.toString());
		}
		return String.join(",", urls);
	}

	private static FormView run(String... actions) throws Exception {
		List<String> args = new ArrayList<>(List.of("dc.UploadFormPlugin", "--param", "entityName=isc_metadata_schema"));
		args.addAll(List.of(actions));
		return AggrFnSelectorFormPluginTest.run(args.toArray(new String[0]));
	}

	@Test
	void importsUploadedFilesAtOnce() throws Exception {
		run("op:import");
		assertEquals("请先选择文件。", Journal.last("error"));
		run("upload:attachmentpanelap=" + files(2), "op:import");
		assertEquals("导入成功。", Journal.last("success"));
		assertEquals(2, Store.rows("isc_metadata_schema").size());
		assertTrue(Journal.texts("control").contains("btnok: visible=true"));
		// An empty JSON object has no data rows, so the import reports that file by name.
		Path bad = Files.writeString(dir.resolve("bad.json"), "{}");
		run("upload:attachmentpanelap=" + bad, "op:import");
		assertTrue(Journal.last("open").contains("文件(bad.json)中没有数据行"), Journal.last("open"));
	}

	@Test
	void importsManyFilesBehindAProgressForm() throws Exception {
		// With eleven files the import opens isc_import_progress; focus moves to it and the
		// progress action drives its bar until it closes.
		FormView progress = run("upload:attachmentpanelap=" + files(11), "op:import", "focus:isc_import_progress",
				"progress:progressbarap=50");
		assertTrue(progress.isClosed());
		assertEquals(11, Store.rows("isc_metadata_schema").size());
		assertEquals("导入成功。", Journal.last("success"));
		// "x" is not a data file, so the import reports it and returns false.
		Path bad = Files.writeString(dir.resolve("bad.json"), "x");
		FormView failed = run("upload:attachmentpanelap=" + files(10) + "," + bad, "op:import", "focus:isc_import_progress",
				"progress:progressbarap=50");
		assertTrue(Journal.texts("open").stream().anyMatch(t -> t.contains("文件(bad.json)不是可导入的数据文件")));
		assertEquals("false", Journal.last("return"));
		assertTrue(failed.isClosed() && Journal.texts("success").isEmpty());
	}
}
