/*
 * Runs the import trigger list plugin. Execute with nothing selected opens nothing; after trigger
 * 51 is selected, execute opens the param form exactly once with IMPORT, the id and the json type.
 * The third control entry shows the xlsx pane hidden.
 */
package kd.isc.iscb.formplugin.dc.file.i;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;

class ImportFileTriggerListPluginTest {
	@Test
	void executeOpensTheImportOfTheTriggerFileType() throws Exception {
		ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "dc.file.i.ImportFileTriggerListPlugin", "--list",
				"--data", "src/test/resources/dc/file/files.json", "op:execute", "select:51", "op:execute");
		assertEquals("[isc_data_file_param \"执行数据导入\" {\"dataFileAction\":\"IMPORT\",\"triggerId\":51,\"type\":\"json\"}]",
				Journal.texts("open").toString());
		assertEquals("import_xlsx_pane: visible=false", Journal.texts("control").get(2));
	}
}
