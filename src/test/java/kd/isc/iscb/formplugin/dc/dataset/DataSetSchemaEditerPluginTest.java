/*
 * Plays the dataset schema tree editor through ConsoleHost with root number order, name 订单 and
 * type STRUCT. The tests add nodes, edit and delete nodes of a stored tree passed as jsonEditer,
 * and check which nodes are refused and how fields follow the data type. OK returns the tree as
 * JSON under dataResult, which returned parses back into a TreeNode whose node ids are the parent
 * id, a dot and the number.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class DataSetSchemaEditerPluginTest {
	/** A stored definition under another root number, with an enum and a multiple field. */
	static final String TREE = "{\"id\":\"o\",\"text\":\"旧\",\"data\":{\"number\":\"o\",\"name\":\"旧\",\"dataType\":\"STRUCT\"},\"children\":["
			+ "{\"id\":\"o.st\",\"parentid\":\"o\",\"text\":\"状态\",\"data\":{\"number\":\"st\",\"name\":\"状态\",\"dataType\":\"ENUM\",\"fields\":{\"A\":\"新建\",\"B\":\"审核\"}}},"
			+ "{\"id\":\"o.tags\",\"parentid\":\"o\",\"text\":\"标签\",\"data\":{\"number\":\"tags\",\"name\":\"标签\",\"dataType\":\"string\",\"is_multiple\":true}}]}";

	/**
	 * The fixed params set the root; the caller's args follow and run in order.
	 */
	static FormView open(String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.dataset.DataSetSchemaEditerPlugin", "--data", "src/test/resources/dc/dataset/dataset.json",
				"--param", "number=order", "--param", "name=订单", "--param", "meta_type=STRUCT"), Stream.of(args)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	@SuppressWarnings("unchecked")
	static TreeNode returned(FormView view) {
		// The return data maps dataResult to the tree's JSON string.
		return SerializationUtils.fromJsonString((String) ((Map<String, Object>) view.getReturnData()).get("dataResult"), TreeNode.class);
	}

	/**
	 * A node's data map holds number, name, dataType and fields such as is_multiple or the enum
	 * values.
	 */
	static Map<?, ?> data(TreeNode root, String id) {
		return (Map<?, ?>) root.getTreeNode(id).getData();
	}

	@Test
	void addsNodesUnderTheStructAndOkReturnsTheTree() throws Exception {
		// id is added beside nothing under the STRUCT root; lines is a multiple STRUCT, and as the
		// current node it takes qty, giving order.lines.qty.
		FormView view = open("op:new_node", "set:number=id", "set:name=编号", "set:data_type=long",
				"op:new_node", "set:number=lines", "set:name=明细", "set:data_type=STRUCT", "set:is_multiple=true",
				"op:new_node", "set:number=qty", "set:name=数量", "set:data_type=integer", "click:btnok");
		assertTrue(Journal.texts("control").contains("treeviewap: node order=订单"));
		TreeNode root = returned(view);
		assertEquals("order", root.getId());
		assertEquals("STRUCT", data(root, "order").get("dataType"));
		// a new node goes under the current node when it is a struct, else beside it
		assertEquals("order", root.getTreeNode("order.lines").getParentid());
		assertEquals("long", data(root, "order.id").get("dataType"));
		assertEquals(Boolean.TRUE, data(root, "order.lines").get("is_multiple"));
		assertEquals("integer", data(root, "order.lines.qty").get("dataType"));
		assertTrue(view.isClosed());
	}

	@Test
	void editsAStoredTreeItsEnumValuesAndDeletesANode() throws Exception {
		// Selecting order.st loads its ENUM type and two values into enum_values and shows the
		// enum panel.
		FormView view = open("--param", "jsonEditer=" + TREE, "node:treeviewap=order.st");
		assertEquals("ENUM", view.getModel().getValue("data_type"));
		assertEquals(2, view.getModel().getEntryEntity("enum_values").size());
		assertEquals("审核", view.getModel().getEntryEntity("enum_values").get(1).get("text"));
		assertTrue(Journal.texts("control").contains("flex_enum: visible=true"));
		// The new text for value B is kept when another node is selected.
		Host.act(view, "row:enum_values=1");
		Host.act(view, "set:text=已审核");
		Host.act(view, "node:treeviewap=order.tags");
		assertEquals(Boolean.TRUE, view.getModel().getValue("is_multiple"));
		Host.act(view, "op:delete_node");
		Host.act(view, "click:btnok");
		TreeNode root = returned(view);
		assertEquals("订单", root.getText());
		assertEquals("已审核", ((Map<?, ?>) data(root, "order.st").get("fields")).get("B"));
		assertNull(root.getTreeNode("order.tags"));

		// Cancel returns the loaded tree without the new node x, the root still with its two
		// children.
		view = open("--param", "jsonEditer=" + TREE, "op:new_node", "set:number=x", "set:name=X", "set:data_type=string", "click:btncancel");
		assertNull(returned(view).getTreeNode("order.x"));
		assertEquals(2, returned(view).getChildren().size());
	}

	@Test
	void badNodesAreRefused() throws Exception {
		// Deleting the root is refused.
		FormView view = open("--param", "jsonEditer=" + TREE, "op:delete_node");
		assertEquals("树根节点不允许删除", Journal.last("message"));
		// Leaving a new node with an empty number, name and data type gives a tip.
		Host.act(view, "op:new_node");
		Host.act(view, "node:treeviewap=order");
		assertEquals("请填写数据节点编码、名称及数据类型", Journal.last("tip"));
		Host.act(view, "set:number=st");
		Host.act(view, "set:name=重复");
		Host.act(view, "set:data_type=string");
		// st already exists among the siblings, so OK is refused and the form stays open.
		Host.act(view, "click:btnok");
		assertEquals("当前节点编码在同级节点中已存在，请修改当前节点编码", Journal.last("error"));
		assertFalse(view.isClosed());
		Host.act(view, "set:number=ok");
		Host.act(view, "node:treeviewap=order.tags");
		// Blanking a stored node's name and leaving it gives a tip.
		Host.act(view, "set:name=");
		Host.act(view, "node:treeviewap=order");
		assertEquals("当前节点名称、数据类型不能为空请修改！", Journal.last("tip"));

		// Node order.a has no dataType, so OK is refused with a tip naming that node id.
		String half = "{\"id\":\"order\",\"data\":{\"number\":\"order\",\"name\":\"订单\"},\"children\":[{\"id\":\"order.a\",\"data\":{\"number\":\"a\",\"name\":\"A\"}}]}";
		view = open("--param", "jsonEditer=" + half, "click:btnok");
		assertEquals("数据集方案定义中节点: order.a 未填写名称或数据类型请修改！", Journal.last("tip"));
		assertFalse(view.isClosed());
	}

	@Test
	void fieldsFollowTheDataType() throws Exception {
		FormView view = open("op:new_node", "set:data_type=ENUM");
		assertTrue(Journal.texts("control").contains("flex_enum: visible=true"));
		// The mark lets the check look only at entries written after the type change.
		int mark = Journal.size();
		Host.act(view, "set:data_type=STRUCT");
		assertTrue(Journal.since(mark).stream().anyMatch(e -> "is_distinct: visible=false".equals(e.text)));
		Host.act(view, "set:is_multiple=true");
		assertEquals("is_distinct: enabled=true", Journal.last("control"));
		Host.act(view, "set:is_distinct=true");
		// Clearing is_multiple also resets is_distinct to false.
		Host.act(view, "set:is_multiple=false");
		assertEquals(Boolean.FALSE, view.getModel().getValue("is_distinct"));
	}
}
