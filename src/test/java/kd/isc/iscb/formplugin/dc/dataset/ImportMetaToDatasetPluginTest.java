/*
 * Opens the integration-object import form the way the data-set list does, picks an object and
 * confirms. It checks the data set stored in the Store, the tree kept in its fdefine_json_tag
 * field, and the refusals for a missing, duplicate or unresolvable object. run starts the list
 * plugin, triggers frommetadata and focuses the form it opens, so the test's own actions reach
 * that import form. data reads a node's data map by dotted id.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class ImportMetaToDatasetPluginTest {
	/** The form as the data-set list opens it. */
	static FormView run(String... args) throws Exception {
		// The list actions come before the caller's args, so set and click land on the import form
		// rather than on the list.
		String[] all = Stream.concat(Stream.of("dc.dataset.DataSetSchemaListPlugin", "--list", "--data",
				"src/test/resources/dc/dataset/dataset.json", "op:frommetadata", "focus:isc_import_meta2dataset"), Stream.of(args))
				.toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	static Map<?, ?> data(TreeNode root, String id) {
		return (Map<?, ?>) root.getTreeNode(id).getData();
	}

	@Test
	void buildsADataSetFromTheObjectAndItsSubObjects() throws Exception {
		// Object 21 becomes data set po with data source 11, meta type ENTITY, full name demo.po
		// and enable "1". The form returns importMeta=true and closes.
		FormView view = run("set:import_metadata=21", "click:btnok");
		assertEquals("{importMeta=true}", Journal.last("return"));
		DynamicObject ds = Store.rows("isc_dataset_schema").stream().filter(r -> "po".equals(r.get("number"))).findFirst().get();
		assertEquals(11L, ds.getLong("data_source_id"));
		assertEquals("ENTITY", ds.get("meta_type"));
		assertEquals("demo.po", ds.get("full_name"));
		assertEquals("1", ds.get("enable"));
		TreeNode root = SerializationUtils.fromJsonString((String) ds.get("fdefine_json_tag"), TreeNode.class);
		assertEquals("采购订单", root.getText());
		assertEquals("integer", data(root, "po.qty").get("dataType"));
		assertEquals("string", data(root, "po.tags").get("dataType"));
		// Collection fields keep their element type, and is_distinct tells them apart: tags gets
		// false and codes gets true.
		assertEquals(Boolean.FALSE, data(root, "po.tags").get("is_distinct"));
		assertEquals("integer", data(root, "po.codes").get("dataType"));
		assertEquals(Boolean.TRUE, data(root, "po.codes").get("is_distinct"));
		// Enum values go into fields as a map from value to label, so A maps to the label 新建.
		assertEquals("新建", ((Map<?, ?>) data(root, "po.status").get("fields")).get("A"));
		assertEquals("STRUCT", data(root, "po.lines").get("dataType"));
		assertEquals("物料", root.getTreeNode("po.lines.sku").getText());
		// Sub-objects lines and addr become STRUCT nodes, and their children keep their labels.
		assertEquals("STRUCT", data(root, "po.addr").get("dataType"));
		assertTrue(view.isClosed());
	}

	@Test
	void anObjectThatRefersToItselfIsImported() throws Exception {
		// Object 26 refers to itself through parent. The import still completes and gives parent a
		// STRUCT node.
		run("set:import_metadata=26", "click:btnok");
		DynamicObject ds = Store.rows("isc_dataset_schema").stream().filter(r -> "dept".equals(r.get("number"))).findFirst().get();
		TreeNode root = SerializationUtils.fromJsonString((String) ds.get("fdefine_json_tag"), TreeNode.class);
		assertEquals("STRUCT", data(root, "dept.parent").get("dataType"));
	}

	@Test
	void refusesMissingDuplicateAndBrokenObjects() throws Exception {
		// With nothing selected, the import asks for an object. Object 25 maps to the existing
		// number order and is refused. Object 24 refers to the missing object nothing, and that
		// error is recorded as an exception. In each case nothing is saved and the form stays
		// open.
		FormView view = run("click:btnok");
		assertEquals("请选择集成对象！", Journal.last("message"));
		view = run("set:import_metadata=25", "click:btnok");
		assertEquals("编码为：order的数据集方案已存在，导入失败！", Journal.last("message"));
		view = run("set:import_metadata=24", "click:btnok");
		assertTrue(Journal.last("exception").endsWith("编码为（nothing）的集成对象未找到，请同步全部元数据或人工添加该集成对象！"));
		assertTrue(Journal.texts("saved").isEmpty());
		assertEquals(false, view.isClosed());
	}
}
