/*
 * Drives the data-set schema list plugin through the console host in list mode against the
 * dataset.json fixture, then checks what it records in the Journal and the Store. Each test passes
 * actions such as select, op and close as plain strings. run puts the plugin name, list mode and
 * fixture path in front of them, so every call starts a fresh list. Output goes to a null stream,
 * so assertions can only read the Journal and the Store.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.host.Store;

class DataSetSchemaListPluginTest {
	static void run(String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.dataset.DataSetSchemaListPlugin", "--list", "--data",
				"src/test/resources/dc/dataset/dataset.json"), Stream.of(args)).toArray(String[]::new);
		ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	@Test
	void publishesTheSelectedSchemas() throws Exception {
		// Publishing record 31 writes a separate integration object for its nested node
		// demo.order.st and sets the record's enable to "2".
		run("select:31", "op:bar_publish");
		assertEquals("发布成功！", Journal.last("success"));
		assertTrue(Store.rows("isc_metadata_schema").stream().anyMatch(r -> "demo.order.st".equals(r.get("full_name"))));
		assertEquals("2", Store.get("isc_dataset_schema", 31L).get("enable"));
		// Records 32, 33 and 34 fail in three different ways. 32 has no definition and gives an
		// error, 33 has node half.a without a name or type and gives a tip, and 34's definition
		// fails to parse and opens a message form.
		run("select:32", "op:bar_publish");
		assertEquals("该数据集方案未进行定义方案，请编辑", Journal.last("error"));
		run("select:33", "op:bar_publish");
		assertEquals("数据集方案定义中节点: half.a 未填写名称或数据类型请修改！", Journal.last("tip"));
		run("select:34", "op:bar_publish");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"数据结构定义解析失败，原因为："));
		// The first run recorded a success, so this empty check depends on each run starting with
		// a fresh Journal.
		assertTrue(Journal.texts("success").isEmpty());
	}

	@Test
	void exportsImportsAndOpensTheNewForms() throws Exception {
		// All these actions run in one form in the order given. The import dialog's close callback
		// importschema comes before fromjson, so the list refreshes before the last form opens.
		run("select:31,32", "op:exportdataset", "op:exportzip", "op:importdataset", "close:importschema", "op:fromjson");
		assertTrue(Journal.last("download").endsWith("isc_dataset_schema.json"));
		assertEquals("isc_export_progress \"导出zip包\" {\"data\":\"31,32\",\"entity\":\"isc_dataset_schema\"}", Journal.texts("open").get(0));
		assertEquals("isc_import_schema \"导入\" {\"entityName\":\"isc_dataset_schema\"} callback=importschema", Journal.texts("open").get(1));
		// Across the chain, the list control is expected to report four rows exactly twice.
		assertEquals(2, Journal.texts("control").stream().filter(c -> c.startsWith("billlistap: rows=4")).count());
		assertEquals("isc_import_json2dataset {\"entityName\":\"isc_dataset_schema\"}", Journal.last("open"));
	}

	@Test
	void newFromAnIntegrationObject() throws Exception {
		run("op:frommetadata", "focus:isc_import_meta2dataset", "set:import_metadata=21", "click:btnok");
		assertEquals("isc_import_meta2dataset callback=get_meta", Journal.texts("open").get(0));
		assertEquals("导入成功！", Journal.last("success"));
		// Closing the get_meta callback without confirming anything in the import form records no
		// success.
		run("op:frommetadata", "close:get_meta");
		assertTrue(Journal.texts("success").isEmpty());
	}
}
