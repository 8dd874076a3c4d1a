/*
 * Drives the data copy variable selector opened for trigger 41: its tree of source and target
 * objects and fixed nodes, lazy expansion of object properties, the entry rows that a node click
 * lists, and the data returned on OK. Each test opens the selector through open, plays actions,
 * and reads the tree, the page cache, the entry rows through rows, or the return data.
 */
package kd.isc.iscb.formplugin.msg;

import static kd.isc.iscb.formplugin.msg.MsgData.act;
import static kd.isc.iscb.formplugin.msg.MsgData.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class DataCopyVarSelectorFormPluginTest {
	/**
	 * The tree id of source object 61. Property nodes add ".name" segments to it, for example SRC
	 * + ".customer.name".
	 */
	private static final String SRC = "src@isc_metadata_schema@61";

	private static FormView open(String... actions) throws Exception {
		// The trigger and key params are required; opening without them only gives a tip (see the
		// first test).
		return act(MsgData.play("DataCopyVarSelectorFormPlugin", "--param", "trigger=41", "--param", "key=person_var"), actions);
	}

	/** The rows of the entry, as "full_number name data_type data_schema". */
	private static List<String> rows(FormView view) {
		// A column that is empty leaves a trailing space, and a null one prints as "null" through
		// string concatenation.
		return view.getModel().getEntryEntity("entry_entity").stream().map((DynamicObject r) -> r.getString("full_number") + " "
				+ r.getString("name") + " " + r.getString("data_type") + " " + r.getString("data_schema")).collect(Collectors.toList());
	}

	@Test
	void opensWithTheSchemeObjectsAndFixedVariables() throws Exception {
		MsgData.play("DataCopyVarSelectorFormPlugin");
		assertEquals("启动方案ID不能为空", last("tip"));

		FormView view = open();
		// Opening with trigger 41 puts source id 61 and target id 62 into the page cache.
		assertEquals("61", view.getPageCache().get("src"));
		assertEquals("62", view.getPageCache().get("tar"));
		assertEquals("[ROOT:全部[tar@isc_metadata_schema@62:目标对象, src@isc_metadata_schema@61:源对象, isc_data_copy@node:集成方案, "
				+ "isc_data_copy_trigger@node:启动方案, isc_data_copy_execution@node:执行结果, $error@node:错误内容摘要, $error_tag@node:错误堆栈]]",
				((TreeView) view.getControl("key_tree")).getNodes().toString());
		List<String> rows = rows(view);
		// The 14 rows are the target and source objects followed by the fixed variables, ending
		// with $error_tag.
		assertEquals(14, rows.size());
		assertEquals("[tar 目标订单 集成对象 tar_order, src 源订单 集成对象 src_order, schema_id 集成方案id long ]", rows.subList(0, 3).toString());
		assertEquals("$error_tag 错误堆栈 string ", rows.get(13));
	}

	@Test
	void expandsObjectPropertiesLazily() throws Exception {
		// Children load only when a node is expanded. billno is a leaf with null children, while
		// lines has an empty list until its own expansion, which fails because its model is not
		// synced.
		FormView view = open("expand:key_tree=" + SRC, "expand:key_tree=" + SRC + ".customer");
		TreeView tree = view.getControl("key_tree");
		assertEquals("[src@isc_metadata_schema@61.billno:单号, src@isc_metadata_schema@61.customer:客户[src@isc_metadata_schema@61.customer.number:客户编码, "
				+ "src@isc_metadata_schema@61.customer.name:客户名称], src@isc_metadata_schema@61.lines:明细]", tree.find(SRC).getChildren().toString());
		assertTrue(tree.find(SRC + ".lines").getChildren().isEmpty());
		assertEquals(null, tree.find(SRC + ".billno").getChildren());
		act(view, "expand:key_tree=" + SRC + ".lines");
		assertEquals("当前节点的元数据模型未同步。", last("tip"));
		// The scheme node is a fixed node, so expanding it is refused with a tip.
		act(view, "expand:key_tree=isc_data_copy@node");
		assertEquals("不支持的类型展开：isc_data_copy", last("tip"));
	}

	@Test
	void nodeClickListsItsVariables() throws Exception {
		// A node click replaces the rows with that node's direct properties, and a leaf such as
		// customer.name lists only itself.
		FormView view = open("node:key_tree=" + SRC);
		assertEquals("[src.billno 单号 STRING null, src.customer 客户 REF bd_customer, src.lines 明细 ENTRIES order_line]", rows(view).toString());
		act(view, "node:key_tree=" + SRC + ".customer");
		assertEquals("[src.customer.number 客户编码 STRING null, src.customer.name 客户名称 STRING null]", rows(view).toString());
		act(view, "node:key_tree=" + SRC + ".customer.name");
		assertEquals("[src.customer.name 客户名称 STRING null]", rows(view).toString());
		// An entries node whose object is not synced, a dataset schema node, and the ROOT node
		// that restores all 14 rows.
		act(view, "node:key_tree=" + SRC + ".lines");
		assertEquals("请先同步编码为（order_line）的集成对象", last("tip"));
		act(view, "node:key_tree=x@isc_dataset_schema@5");
		assertEquals("暂不支持数据集的属性选择.", last("tip"));
		act(view, "node:key_tree=$error@node");
		assertEquals("[$error 错误内容摘要 string ]", rows(view).toString());
		act(view, "node:key_tree=ROOT");
		assertEquals(14, rows(view).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	void returnsTheSelectedRowsWithTheParams() throws Exception {
		// OK with nothing selected gives a tip. With one row it returns a single Map holding
		// full_number plus key, trigger and tar, and closes the selector.
		FormView view = open("op:btnok");
		assertEquals("请至少选择一行。", last("tip"));
		act(view, "row:entry_entity=1", "op:btnok");
		Map<String, Object> one = (Map<String, Object>) view.getReturnData();
		assertEquals("src", one.get("full_number"));
		assertEquals("person_var", one.get("key"));
		assertEquals("41", one.get("trigger"));
		assertEquals("62", one.get("tar"));
		assertTrue(Journal.texts("close").contains("isc_datacopy_var_selector"));

		// Two selected rows come back as a List of Maps in row order, each carrying the key.
		view = open("select:entry_entity=3,4", "op:btnok");
		List<Map<String, Object>> two = (List<Map<String, Object>>) view.getReturnData();
		assertEquals("schema_number", two.get(0).get("full_number"));
		assertEquals("schema_name", two.get(1).get("full_number"));
		assertEquals("person_var", two.get(1).get("key"));
	}
}
