/*
 * Drives the JSON import form, which turns a JSON document into a node tree for one of two target
 * entities named by the entityName parameter. For isc_dataset_schema it opens a new data-set form
 * holding the tree. For isc_body_import_editor it asks for confirmation and hands the tree back as
 * return data. type sets the code editor text directly. data fetches the data map of a node by its
 * dotted id.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.CodeEdit;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.except.IscBizException;

class ImportJsonToDatasetPluginTest {
	/**
	 * The same sample serves every upload. Adding .missing gives a path that the upload cannot
	 * fetch.
	 */
	static final String SAMPLE = "src/test/resources/dc/dataset/sample.json";

	static FormView run(String entityName, String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.dataset.ImportJsonToDatasetPlugin", "--data", "src/test/resources/dc/dataset/dataset.json",
				"--param", "entityName=" + entityName), Stream.of(args)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	static void type(FormView view, String json) {
		Host.act(view, "set:codeeditap=" + json);
	}

	static Map<?, ?> data(TreeNode root, String id) {
		return (Map<?, ?>) root.getTreeNode(id).getData();
	}

	@Test
	void aJsonFileBecomesANewDataSet() throws Exception {
		// Uploading fills the parent's code editor with the file text. buttonap then opens the
		// data-set form with the tree in jsonEditerTag and dataset_close as its callback, and
		// focus moves the later checks to that form.
		FormView view = run("isc_dataset_schema", "upload:attachmentpanelap=" + SAMPLE, "op:buttonap", "focus:isc_dataset_schema");
		assertTrue(((CodeEdit) view.getParentView().getControl("codeeditap")).getText().contains("PO-1"));
		assertTrue(Journal.last("open").startsWith("isc_dataset_schema {\"jsonEditerTag\":"));
		assertTrue(Journal.last("open").endsWith("callback=dataset_close"));
		// The root id TempNodeId becomes the data set's number and the prefix of every child id.
		assertEquals("TempNodeId", view.getModel().getValue("number"));
		TreeNode root = SerializationUtils.fromJsonString((String) view.getModel().getValue("fdefine_json_tag"), TreeNode.class);
		// Field types are inferred from the JSON values: integer, decimal, long, boolean or
		// string. Objects become STRUCT nodes. Arrays set is_multiple, and the fields of their
		// items become children such as lines.sku.
		assertEquals("integer", data(root, "TempNodeId.qty").get("dataType"));
		assertEquals("decimal", data(root, "TempNodeId.price").get("dataType"));
		assertEquals("long", data(root, "TempNodeId.big").get("dataType"));
		assertEquals("boolean", data(root, "TempNodeId.ok").get("dataType"));
		assertEquals("string", data(root, "TempNodeId.note").get("dataType"));
		// In data-set mode the $meta key gets no node. The body-editor test below keeps it.
		assertNull(root.getTreeNode("TempNodeId.$meta"));
		assertEquals("STRUCT", data(root, "TempNodeId.customer").get("dataType"));
		assertEquals(Boolean.TRUE, data(root, "TempNodeId.lines").get("is_multiple"));
		assertEquals("string", data(root, "TempNodeId.lines.sku").get("dataType"));
		assertEquals("string", data(root, "TempNodeId.tags").get("dataType"));
		// Closing the data-set form through its callback also closes the import form.
		Host.act((FormView) view.getParentView(), "close:dataset_close");
		assertEquals("isc_import_json2dataset", Journal.last("close"));
	}

	@Test
	void emptyBadAndUnmatchedJsonAreRefused() throws Exception {
		// Refusals come in three steps. Empty text gives a tip. Text that is not JSON opens a
		// message form. A nested array such as {"m": [[1]]} parses but cannot be mapped, and the
		// message names field m and its value [1].
		FormView view = run("isc_dataset_schema", "op:buttonap");
		assertEquals("请输入json数据", Journal.last("tip"));
		type(view, "{bad");
		Host.act(view, "op:buttonap");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"解析json内容出错，请校验！\""));
		type(view, "{\"m\": [[1]]}");
		Host.act(view, "op:buttonap");
		assertTrue(Journal.last("open").contains("该json数据解析后无法进行匹配，字段m:[1]内容有误，请修改！"));
		// A failed upload throws IscBizException out of the action instead of writing a Journal
		// entry. The message carries the path that was tried.
		IscBizException e = assertThrows(IscBizException.class, () -> Host.act(view, "upload:attachmentpanelap=" + SAMPLE + ".missing"));
		assertEquals("方案从redis缓存" + SAMPLE + ".missing中下载失败，无法导入！", e.getMessage());
	}

	@Test
	void aJsonFileBecomesApiBodyFieldsAfterConfirming() throws Exception {
		FormView view = run("isc_body_import_editor", "upload:attachmentpanelap=" + SAMPLE, "op:buttonap");
		// In body-editor mode the import waits for the ok confirm. No leaves return data null; Yes
		// returns the tree and closes the form.
		assertEquals("[ok] 导入的Json文件将覆盖原参数内容，是否确认？", Journal.last("confirm"));
		Host.act(view, "confirm:ok=No");
		assertNull(view.getReturnData());
		Host.act(view, "confirm:ok=Yes");
		@SuppressWarnings("unchecked")
		TreeNode root = SerializationUtils.fromJsonString((String) ((Map<String, Object>) view.getReturnData()).get("jsonEditerTag"), TreeNode.class);
		// The body tree uses other names from the data-set tree: root $ISC, key type instead of
		// dataType, int instead of integer, and isArray instead of is_multiple.
		assertEquals("$ISC", root.getId());
		assertEquals("STRUCT", data(root, "$ISC").get("type"));
		assertEquals("int", data(root, "$ISC.qty").get("type"));
		assertEquals(Boolean.TRUE, data(root, "$ISC.lines").get("isArray"));
		assertEquals("$meta", root.getTreeNode("$ISC.$meta").getText());
		assertTrue(view.isClosed());
	}
}
