/*
 * Tests the test-case metadata maker: importing a JSON description fills the class name, the
 * method entry and the rule entry, and exporting rebuilds the same JSON, writes it to a file and
 * offers it for download. Export checks the rules first and stops at a missing property path.
 * Exported files land in the user's downloads temp folder, so each test instance lists that folder
 * when it is created and deletes afterwards only the new ".json.json" files.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.platform.core.util.FileUtil;

class TestCaseMetaMakerPluginTest {
	/**
	 * One method, testA, with two test units: unit 0 has an "equals" rule with one param, and unit
	 * 1 has a "propertyPathEquals" rule with a path and a value.
	 */
	private static final String META = "{\"name\":\"DemoTest\",\"testMethods\":[{\"displayName\":\"Check A\",\"index\":1,\"method\":\"testA\","
			+ "\"testUnits\":[{\"index\":0,\"rules\":[{\"description\":\"is ok\",\"params\":[\"ok\"],\"validator\":\"equals\"}]},"
			+ "{\"index\":1,\"rules\":[{\"description\":\"code\",\"params\":[\"data.code\",\"0\"],\"validator\":\"propertyPathEquals\"}]}]}]}";
	private static final File TEMP = new File(FileUtil.USER_HOME, "downloads" + File.separator + "temp");
	/**
	 * Taken when JUnit creates the instance for a test, so the cleanup removes only files that
	 * appeared after that; a folder that does not exist counts as empty.
	 */
	private final List<String> before = Arrays.asList(TEMP.list() == null ? new String[0] : TEMP.list());

	/** The export leaves its temporary file in the user's downloads: those of the test go. */
	@AfterEach
	void deleteTempFiles() {
		// Only new names ending in ".json.json" are deleted, and a null from listFiles deletes
		// nothing.
		File[] files = TEMP.listFiles((d, n) -> !before.contains(n) && n.endsWith(".json.json"));
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
	}

	private static FormView run(String... actions) throws Exception {
		String[] all = new String[actions.length + 1];
		all[0] = "tools.TestCaseMetaMakerPlugin";
		System.arraycopy(actions, 0, all, 1, actions.length);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	@Test
	void importFillsTheMethodsAndRules() throws Exception {
		FormView view = run("set:import_meta=" + META, "item:import");
		IDataModel m = view.getModel();
		assertEquals("导入成功", Journal.last("success"));
		assertEquals("DemoTest", m.getValue("classname"));
		// The unit indices 0 and 1 are shown 1-based as "[1,2]", next to group index 1.
		assertEquals("1 Check A testA [1,2]", m.getValue("groupindex", 0) + " " + m.getValue("displayname", 0) + " "
				+ m.getValue("methodname", 0) + " " + m.getValue("testunits", 0));
		// For an "equals" rule its single param goes to value, and propertypath stays null.
		assertEquals("1 is ok equals ok null", m.getValue("index0", 0) + " " + m.getValue("rule_description", 0) + " "
				+ m.getValue("rule_type", 0) + " " + m.getValue("value", 0) + " " + m.getValue("propertypath", 0));
		// For "propertyPathEquals" the first param is the property path and the second the value.
		assertEquals("2 propertyPathEquals data.code 0", m.getValue("index0", 1) + " " + m.getValue("rule_type", 1) + " "
				+ m.getValue("propertypath", 1) + " " + m.getValue("value", 1));

		// An empty import text fails to parse, gives a tip and leaves the model as it was.
		Host.act(view, "set:import_meta=");
		Host.act(view, "item:import");
		assertEquals("解析元数据导入内容失败", Journal.last("tip"));
		assertEquals("DemoTest", m.getValue("classname"));
	}

	@Test
	void exportWritesTheMetadataForDownload() throws Exception {
		// Import followed by export gives back META exactly, both in export_meta and in the
		// downloaded file.
		FormView view = run("set:import_meta=" + META, "item:import", "op:fileexport");
		assertEquals("导出成功！", Journal.last("success"));
		assertEquals(META, view.getModel().getValue("export_meta"));
		String url = Journal.last("download");
		assertTrue(url.endsWith("/DemoTest_meta.json"), url);
		assertEquals(META, new String(Files.readAllBytes(Paths.get(URI.create(url))), "UTF-8"));

		// Clearing the property path of unit row 2 stops export with a message naming that row,
		// and no second file is downloaded.
		Host.act(view, "row:testrule=1");
		Host.act(view, "set:propertypath=");
		Host.act(view, "op:fileexport");
		assertEquals("请填写 测试单元 第2行 属性路径", Journal.last("message"));
		assertEquals(1, Journal.texts("download").size());

		// a method without test units is exported with none
		view = run("set:import_meta=" + META, "item:import", "row:testmethod=0", "set:testunits=", "op:fileexport");
		assertEquals("导出成功！", Journal.last("success"));
		assertTrue(((String) view.getModel().getValue("export_meta")).contains("\"method\":\"testA\",\"testUnits\":[]"));
	}
}
