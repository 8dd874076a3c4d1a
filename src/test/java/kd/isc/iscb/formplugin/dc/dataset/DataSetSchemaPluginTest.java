/*
 * Opens the data-set schema edit form for entity isc_dataset_schema over the dataset.json fixture
 * and checks editing, saving, publishing and opening. run returns the FormView, so tests can send
 * more actions to it through Host.act. tree reads the fdefine_json_tag field back as a TreeNode,
 * which shows the structure the form keeps behind the editor. Assertions read Journal entries by
 * kind and the records that save and publish write to the Store.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class DataSetSchemaPluginTest {
	static FormView run(String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.dataset.DataSetSchemaPlugin", "--entity", "isc_dataset_schema",
				"--data", "src/test/resources/dc/dataset/dataset.json"), Stream.of(args)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	/**
	 * Reads the structure from the hidden tag field, not from the editor text, so it shows what
	 * save and publish will use.
	 */
	static TreeNode tree(FormView view) {
		return SerializationUtils.fromJsonString((String) view.getModel().getValue("fdefine_json_tag"), TreeNode.class);
	}

	@Test
	void definesTheStructureInTheEditorThenSaves() throws Exception {
		// Clicking the editor before number, name and meta type are set only gives a tip asking
		// for them.
		FormView view = run("click:fdefine_json_editer");
		assertEquals("请先填写数据集编码、名称及该集成对象类型", Journal.last("tip"));
		// Host.act returns the view that the action leaves in use. After program_define and focus,
		// the actions go to the schema editor form, and reassigning editor keeps the later ones on
		// that form.
		FormView editor = Host.act(view, "set:number=bill");
		for (String a : new String[] { "set:name=单据", "set:meta_type=STRUCT", "set:data_source=11", "set:full_name=demo.bill",
				"op:program_define", "focus:isc_dataset_schema_editor", "op:new_node", "set:number=sub", "set:name=子结构",
				"set:data_type=STRUCT", "click:btnok" }) {
			editor = Host.act(editor, a);
		}
		// A node id joins the root number and the node number with a dot, so root bill and node
		// sub give bill.sub.
		assertEquals("bill.sub", tree(view).getChildren().get(0).getId());
		Host.act(view, "op:save");
		// Save warns that STRUCT node bill.sub has no children. The next lines show the record is
		// stored anyway with enable "1", so this check warns but does not block the save.
		assertEquals("数据集方案定义中结构类型节点: bill.sub 未定义子节点，请添加相应子节点或删除该节点！", Journal.last("message"));
		DynamicObject saved = Store.get("isc_dataset_schema", view.getModel().getValue("id"));
		assertEquals("1", saved.get("enable"));
		assertEquals("demo.bill", saved.get("full_name"));
	}

	@Test
	void saveChecksNewAndStoredSchemas() throws Exception {
		// Each run opens a new form with one more valid field than the run before. The checks are
		// met in this order: required fields, characters of the full name, duplicate number,
		// duplicate full name, then an empty definition.
		run("set:number=x", "op:save");
		assertEquals("当前有必填内容未填写，请填写后保存。", Journal.last("error"));
		// The full name here is made of Chinese characters. These lie outside ASCII 33 to 127, so
		// the name is refused before any duplicate check.
		run("set:number=x", "set:data_source=11", "set:full_name=全名", "op:save");
		assertEquals("数据集全名只允许以ASCII码在33-127范围内的字符构成, 不允许使用其他特殊内容。", Journal.last("message"));
		// The fixture already holds number order and full name demo.order, so each of these
		// triggers its own duplicate tip.
		run("set:number=order", "set:data_source=11", "set:full_name=demo.x", "op:save");
		assertEquals("“编码”已存在，请修改", Journal.last("tip"));
		run("set:number=x", "set:data_source=11", "set:full_name=demo.order", "op:save");
		assertEquals("“全名”已存在，请修改", Journal.last("tip"));
		run("set:number=x", "set:data_source=11", "set:full_name=demo.x", "op:save");
		assertEquals("该数据集的“数据结构定义”为空。", Journal.last("tip"));
		// --pk 34 loads the stored record whose definition fails to parse. Save then opens a
		// message form, and nothing reaches the saved Journal kind.
		run("--pk", "34", "op:save");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"数据结构定义解析失败"));
		assertTrue(Journal.texts("saved").isEmpty());
	}

	@Test
	void publishWritesIntegrationObjects() throws Exception {
		run("--pk", "31", "op:bar_publish");
		assertEquals("发布成功！", Journal.last("success"));
		// Publishing 31 writes the root as a STRUCT integration object with number order and full
		// name demo.order. The root's first property points to a separate ENUM object,
		// demo.order.st, through data_schema.
		DynamicObject root = Store.rows("isc_metadata_schema").stream().filter(r -> "demo.order".equals(r.get("full_name"))).findFirst().get();
		assertEquals("order", root.get("number"));
		assertEquals("STRUCT", root.get("type"));
		DynamicObject st = root.getDynamicObjectCollection("prop_entryentity").get(0);
		DynamicObject tags = root.getDynamicObjectCollection("prop_entryentity").get(1);
		assertEquals("ENUM", st.get("data_type"));
		// A multi-valued string node is published as data type Set(string), and its element type
		// is kept in prop_remark.
		assertEquals("Set(string)", tags.get("data_type"));
		assertEquals("string", tags.get("prop_remark"));
		DynamicObject enumMeta = Store.rows("isc_metadata_schema").stream().filter(r -> "demo.order.st".equals(r.get("full_name"))).findFirst().get();
		assertEquals(st.get("data_schema"), enumMeta.get("number"));
		assertEquals("ENUM", enumMeta.get("type"));
		// The enum's constants are copied into consts_entryentity with their labels.
		assertEquals("新建", enumMeta.getDynamicObjectCollection("consts_entryentity").get(0).get("const_label"));
		assertEquals("2", Store.get("isc_dataset_schema", 31L).get("enable"));

		run("--pk", "32", "op:bar_publish");
		assertEquals("该数据集方案未进行定义方案，请编辑", Journal.last("error"));
		run("--pk", "33", "op:bar_publish");
		assertEquals("数据集方案定义中节点: half.a 未填写名称或数据类型请修改！", Journal.last("tip"));
		assertTrue(Journal.texts("saved").isEmpty());
	}

	@Test
	void opensAndKeepsTheRootInStepWithNumberAndName() throws Exception {
		// Changing number and name renames the loaded root: child ids follow the new number, so st
		// becomes ord2.st, and the root text follows the name.
		FormView view = run("--pk", "31", "set:number=ord2", "set:name=订单2");
		assertEquals("ord2.st", tree(view).getChildren().get(0).getId());
		assertEquals("订单2", tree(view).getText());
		// Publishing is shown for a stored record and hidden on a new form.
		assertTrue(Journal.texts("control").contains("bar_publish: visible=true"));
		// For record 31, the editor field holds exactly 255 characters.
		assertEquals(255, ((String) view.getModel().getValue("fdefine_json_editer")).length());

		// The source_id parameter presets data_source to record 11.
		view = run("--param", "source_id=11");
		assertEquals(11L, ((DynamicObject) view.getModel().getValue("data_source")).getPkValue());
		assertEquals("bar_publish: visible=false", Journal.last("control"));
		// jsonEditerTag fills number from the node id and meta_type from data.dataType. A JSON
		// array in its place cannot be read as a node, so the form shows a message and closes.
		view = run("--param", "jsonEditerTag={\"id\":\"t\",\"text\":\"T\",\"data\":{\"dataType\":\"STRUCT\"}}");
		assertEquals("t", view.getModel().getValue("number"));
		assertEquals("STRUCT", view.getModel().getValue("meta_type"));
		view = run("--param", "jsonEditerTag=[1]");
		assertTrue(Journal.last("message").startsWith("根据传入json文件解析失败"));
		assertTrue(view.isClosed());
	}
}
