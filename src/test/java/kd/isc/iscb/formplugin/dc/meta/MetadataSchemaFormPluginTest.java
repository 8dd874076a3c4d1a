/*
 * Tests the integration object form on the meta data file. It covers buttons and locks on open,
 * save validation, ids and states, encryption logging, and property sync from the database with
 * history versions. It also covers the test, relation, event source, index, export, editor and
 * link operations. run() plays the form on isc_metadata_schema with the extra args given. value()
 * reads a head field, and shown() tells whether any journal entry of a kind contains a text.
 */
package kd.isc.iscb.formplugin.dc.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;

class MetadataSchemaFormPluginTest {
	static FormView run(String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.meta.MetadataSchemaFormPlugin", "--entity", "isc_metadata_schema", "--data",
				"src/test/resources/dc/meta/meta.json"), Stream.of(args)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	private static Object value(FormView view, String field) {
		return view.getModel().getValue(field);
	}

	/**
	 * This is a substring match over all entries of the kind, so entry order and the surrounding
	 * text do not matter.
	 */
	private static boolean shown(String kind, String text) {
		return Journal.texts(kind).stream().anyMatch(t -> t.contains(text));
	}

	@Test
	void opensWithItsButtonsAndLocksEncryptionOfReferences() throws Exception {
		// Opening 501 enables sync and shows the index button. Only one row-indexed control change
		// is journaled: row 1 loses is_encrypt editing.
		FormView view = run("--pk", "501");
		assertTrue(shown("control", "sync_meta_schema: enabled=true") && shown("control", "query_index: visible=true"));
		assertEquals(List.of("is_encrypt[1]: enabled=false"), Journal.texts("control").stream().filter(t -> t.contains("[")).toList());
		// A row added by the user comes out customized. Object 501 has three rows, so the new row
		// is at index 3.
		view.getModel().createNewEntryRow("prop_entryentity");
		assertEquals(true, view.getModel().getValue("prop_customize", 3));

		// guide_datasource 13 starts a new object typed EVT_RSC, with sync disabled and a format
		// tip on full_name.
		view = run("--param", "guide_datasource=13");
		assertEquals("EVT_RSC", value(view, "type"));
		assertTrue(shown("control", "sync_meta_schema: enabled=false") && shown("control", "full_name: tips=事件源集成对象全名格式为"));
	}

	@Test
	void saveRefusesIncompleteOrInvalidObjects() throws Exception {
		// Each case gives a type, a group, a table_name and an expected tip fragment. The cases
		// are an empty table name, a bad event source full name, an element without a data type,
		// and group 12, whose connection is empty.
		String[][] cases = { { "set:type=TABLE", "set:group=11", "set:table_name=", "请将信息填写完整" },
				{ "set:type=EVT_RSC", "set:group=11", "set:table_name=x", "事件源集成对象全名不合法" },
				{ "set:type=ELEMENT", "set:group=11", "set:table_name=x", "请填写元素所对应的数据类型" },
				{ "set:type=TABLE", "set:group=12", "set:table_name=x", "系统连接为空" } };
		for (String[] c : cases) {
			run(c[0], c[1], "set:number=a", "set:full_name=a", c[2], "op:save");
			assertTrue(Journal.last("tip").contains(c[3]), Journal.last("tip"));
			assertTrue(Journal.texts("saved").isEmpty());
		}
		// Saving 502 unchanged clashes on a duplicate fnumber.
		run("--pk", "502", "op:save");
		assertTrue(Journal.last("tip").contains("fnumber重复"), Journal.last("tip"));
		assertTrue(Journal.texts("saved").isEmpty());
	}

	@Test
	void saveGivesTheHashIdStateAndTrimmedNames() throws Exception {
		// Saving a TABLE trims number and table name, takes its id from getHashId of TABLE, group
		// 11 and t_customer, gets state W, and switches the form to edit.
		FormView view = run("set:type=TABLE", "set:group=11", "set:number= cust ", "set:full_name=t_customer",
				"set:table_name=T_Customer ", "op:save");
		assertEquals(MetaSchemaUtil.getHashId(MetaType.TABLE, 11L, "t_customer"), value(view, "id"));
		assertEquals("cust", value(view, "number"));
		assertEquals("W", value(view, "state"));
		assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
		// A second, new form in the same run, with the same type, group and table name, is refused
		// as a duplicate.
		FormView again = Host.open(fresh(), List.of("dc.meta.MetadataSchemaFormPlugin"));
		Host.act(again, "set:type=TABLE");
		for (String a : new String[] { "set:group=11", "set:number=c2", "set:full_name=c2", "set:table_name=t_customer", "op:save" }) {
			Host.act(again, a);
		}
		assertEquals("当前数据源已存在相同类型及数据表名的元数据。", Journal.last("tip"));

		// A QUERY with a Chinese full name still saves with state Z, but logs a warning message.
		view = run("set:type=QUERY", "set:group=11", "set:number=q", "set:full_name=查询", "op:save");
		assertEquals("非特定场景下不建议使用汉字作为集成对象全名。", Journal.last("message"));
		assertEquals(MetaSchemaUtil.getHashId(MetaType.QUERY, 11L, "查询"), value(view, "id"));
		assertEquals("Z", value(view, "state"));
	}

	private static FormShowParameter fresh() {
		// A show parameter with no pk, so Host.open starts a new record.
		kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
		p.setFormId("isc_metadata_schema");
		return p;
	}

	@Test
	void saveLogsChangedEncryptionAndListsTheLog() throws Exception {
		// Encrypting row 2 and saving writes one log row that marks famount as switched on.
		run("--pk", "501", "row:prop_entryentity=2", "set:is_encrypt=true", "op:save", "op:encryptlog");
		List<?> logs = Store.rows("isc_schema_encrypt_log");
		assertEquals(1, logs.size());
		assertTrue(logs.get(0).toString().contains("log_tag={\n\t\"famount\":\"开启\"\n}"), logs.get(0).toString());
		assertEquals("list isc_schema_encrypt_log filter=[schema = 501]", Journal.last("open"));
		// A save with no encryption change writes no log row.
		run("--pk", "501", "op:save");
		assertTrue(Store.rows("isc_schema_encrypt_log").isEmpty());
	}

	@Test
	void syncRewritesPropertiesFromTheDatabaseAndKeepsAHistory() throws Exception {
		// A confirmed sync rewrites row 1 from the database and saves a history with version 4.
		FormView view = run("--pk", "501", "op:syncmetaschema", "confirm:syncmetaschema=Yes");
		assertEquals("同步元数据模型成功。", Journal.last("success"));
		assertEquals("string", view.getModel().getValue("data_type", 1));
		assertEquals("客户", view.getModel().getValue("prop_label", 1));
		String history = Journal.texts("saved").stream().filter(t -> t.startsWith("isc_res_history")).findFirst().get();
		assertTrue(history.contains("resid=501, version=4"), history);

		// A changed number makes the object unsupported for sync, and a No answer saves nothing.
		run("--pk", "501", "set:number=t_order ", "op:syncmetaschema");
		assertTrue(Journal.last("error").startsWith("该对象不支持同步"));
		run("--pk", "501", "op:syncmetaschema", "confirm:syncmetaschema=No");
		assertTrue(Journal.texts("saved").isEmpty());
	}

	@Test
	void twoSyncsKeepTwoVersions() throws Exception {
		// Version 3 already exists in the data, so two syncs add 4 and 5.
		run("--pk", "501", "op:syncmetaschema", "confirm:syncmetaschema=Yes", "op:syncmetaschema", "confirm:syncmetaschema=Yes");
		assertEquals(List.of(3, 4, 5), Store.rows("isc_res_history").stream().filter(r -> r.getLong("resid") == 501)
				.map(r -> r.getInt("version")).sorted().toList());
	}

	@Test
	void testOpensTheTestFormWithDefaultInputs() throws Exception {
		// The default inputs of 505 fill each parameter by type: empty text, 0, false, an empty
		// list and null.
		run("--pk", "505", "op:test");
		assertEquals("isc_metadata_test \"集成对象测试\" {\"inputs\":\"{\\n    \\\"name\\\":\\\"\\\",\\n    \\\"count\\\":0,\\n"
				+ "    \\\"flag\\\":false,\\n    \\\"items\\\":[],\\n    \\\"obj\\\":null\\n}\",\"id\":505}", Journal.last("open"));
		run("--pk", "507", "op:test");
		assertEquals("本对象不支持测试。", Journal.last("error"));
		// An unsaved object has id 0 and is reported as missing.
		run("set:type=QUERY", "op:test");
		assertEquals("集成对象id为：0，该数据不存在或已被删除。", Journal.last("tip"));
	}

	@Test
	void relationQueryOpensTheObjectsReferringToThisOne() throws Exception {
		// Three objects refer to 502, and each is listed as id:number.
		run("--pk", "502", "op:relation_query");
		assertTrue(Journal.last("control").endsWith("rows=3 [501:t_order, 503:v_order, 505:q_sales]"), Journal.last("control"));
		// The data source is checked first, then the number.
		run("op:relation_query");
		assertEquals("数据源为空。", Journal.last("tip"));
		run("set:group=11", "op:relation_query");
		assertEquals("当前集成对象编码为空。", Journal.last("tip"));
	}

	@Test
	void eventSourceOpensTheRowItNames() throws Exception {
		run("--pk", "506", "op:view_evt_src");
		assertEquals("isc_data_source pk=12", Journal.last("open"));
		// A full name whose record is not found, or one in the wrong format, opens a message
		// instead of a record.
		run("--pk", "506", "set:full_name=isc_data_copy/none", "op:view_evt_src", "set:full_name=bad", "op:view_evt_src");
		List<String> open = Journal.texts("open");
		assertTrue(open.get(0).contains("集成方案找不到编码为none的数据"), open.get(0));
		assertTrue(open.get(1).contains("而当前全名为：bad"), open.get(1));
	}

	@Test
	void queryIndexShowsTheTablesIndexes() throws Exception {
		// Each index block gives its kind, its name and its columns, and ends with a blank line.
		run("--pk", "501", "op:query_index");
		assertEquals("isc_text_content_dialog \"t_order\" {\"content\":\"唯一索引：PRIMARY_KEY_2\\n列名：\\n\\tFID\\n\\n"
				+ "索引：IDX_ORDER_CUSTOMER\\n列名：\\n\\tFCUSTOMER\\n\\n\"}", Journal.last("open"));
		run("--pk", "503", "op:query_index");
		assertEquals("当前集成对象的数据表为空。", Journal.last("error"));
	}

	@Test
	void exportWordOffersTheDocument() throws Exception {
		run("--pk", "501", "op:exportword");
		assertTrue(Journal.last("download").endsWith("订单_t_order.doc"), Journal.last("download"));
	}

	@Test
	void editorsOpenWithTheFieldsAndWriteBack() throws Exception {
		// show_sql opens its editor in view state.
		FormView view = run("--pk", "505", "op:show_sql");
		assertEquals(OperationStatus.VIEW, Host.shown(view).get(0).getStatus());
		Host.act(view, "click:view_sql_editor");
		// The close result writes remark to the field itself and script to its _tag field.
		Host.act(view, "close:get_sql={\"remark\":\"select 2\",\"script\":\"select 2 as x\"}");
		assertEquals("select 2", value(view, "view_sql_editor"));
		assertEquals("select 2 as x", value(view, "view_sql_tag"));
		Host.act(view, "click:btn_param_script");
		// The parameter editor receives the input names as context variables.
		assertTrue(Journal.last("open").contains("\"context_variables\":[\"name\",\"count\",\"flag\",\"items\",\"obj\"]"));
		assertTrue(Journal.last("open").contains("\"env\":\"meta_service_param\""));
		Host.act(view, "click:btn_result_script");
		assertTrue(Journal.last("open").contains("{\"text\":\"total\",\"title\":\"total // 结果 - 合计\"}"));
		// field names the target, so result_jst_tag receives the script.
		Host.act(view, "close:get_script={\"field\":\"result_jst\",\"remark\":\"r\",\"script\":\"return 1;\"}");
		assertEquals("return 1;", value(view, "result_jst_tag"));
	}

	@Test
	void referencedObjectLinksOpenItOrSayWhyNot() throws Exception {
		// Of four reference rows, two open 502, one names a missing id, and one names a number
		// that is missing from data source erp.
		run("--pk", "505", "link:data_schema=0", "link:data_schema=1", "link:data_schema=2", "link:data_schema=3");
		List<String> open = Journal.texts("open");
		assertEquals(List.of("isc_metadata_schema pk=502", "isc_metadata_schema pk=502"), open);
		assertEquals(List.of("找不到id为[999]的集成对象，请重新同步当前对象", "数据源[erp]中找不到number为[nope]的元数据"),
				Journal.texts("error"));
	}

	@Test
	void editingASyncedPropertyWarnsUnlessCustomized() throws Exception {
		// Changing prop_name of a synced row before prop_customize is set gives one warning; the
		// later edits give none.
		run("--pk", "501", "row:prop_entryentity=1", "set:prop_name=fc", "set:prop_customize=true",
				"set:required=true");
		assertEquals(List.of("属性分录第 2 行编码为： fc 的数据属性值 [ 属性名 ] 已被修改，但未勾选“自定义”标识；如需确保再次同步元数据时不会覆盖本次修改，"
				+ "请在保存前勾选对应分录行属性的“自定义”标识。"), Journal.texts("tip"));
	}

	@Test
	void anUntouchedNewObjectIsNotSaved() throws Exception {
		run("op:save");
		assertEquals("请将信息填写完整，至少包含类型、数据源、全名或数据表名。", Journal.last("tip"));
	}

	@Test
	void pickingACustomFunctionFillsItsRow() throws Exception {
		// Adds a function row and picks custom function 901, which fills the row's number.
		FormView view = run("--pk", "501", "op:newentry:function_entryentity", "f7:custom_function=901");
		assertEquals("fn_rate", view.getModel().getValue("function_number", 0));
	}
}
