/*
 * Tests the integration schema tree list on the data copy entity, where classification chooses
 * source systems, target systems or custom categories. Each switch rebuilds the tree, and the
 * focused node filters the rows; for example, node 11 gives dc1 as a source but dc2 as a target.
 * Search focuses the first matching node and records it in the page cache under focusnodeid.
 * Category operations add, edit and delete nodes, and are refused on the root and on referenced
 * nodes.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static kd.isc.iscb.formplugin.dc.tree.Trees.list;
import static kd.isc.iscb.formplugin.dc.tree.Trees.rows;
import static kd.isc.iscb.formplugin.dc.tree.Trees.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class IntegrationSchemaTreePluginTest {
	private static FormView open(String... actions) throws Exception {
		return list("IntegrationSchemaTreePlugin", "isc_data_copy", actions);
	}

	/**
	 * Applies the actions in order to the same view.
	 */
	private static void act(FormView view, String... actions) {
		for (String a : actions) {
			Host.act(view, a);
		}
	}

	@Test
	void treeOfSourcesTargetsOrCategoriesFiltersTheList() throws Exception {
		FormView view = open();
		assertEquals("[root:源系统[11:ERP系统, 12:CRM系统]]", tree());
		assertEquals("srcsystem", view.getModel().getValue("classification"));
		assertEquals("filtercontainerap: title=集成方案列表", Journal.texts("control").get(0));
		act(view, "node:treeviewap=12");
		assertEquals("rows=1 [32:dc2]", rows());
		act(view, "node:treeviewap=11");
		assertEquals("rows=1 [31:dc1]", rows());
		act(view, "set:classification=tarsystem", "node:treeviewap=11");
		assertEquals("[root:目标系统[11:ERP系统, 12:CRM系统]]", tree());
		// As a target, node 11 matches dc2, whereas as a source it matched dc1.
		assertEquals("rows=1 [32:dc2]", rows());
		act(view, "set:classification=customsystem");
		assertEquals("[root:自定义分类[21:财务[22:应收], 23:人事]]", tree());
		// After switching to custom categories no category node is focused, so both rows show.
		assertEquals("rows=2 [31:dc1, 32:dc2]", rows());
		act(view, "node:treeviewap=21");
		assertEquals("rows=1 [31:dc1]", rows());
	}

	@Test
	void searchFocusesTheFirstMatchingNode() throws Exception {
		FormView view = open("set:classification=customsystem", "search:searchap=应", "search:searchap=zz");
		assertEquals("列表中已找到包含 (应) 字段的数据", Journal.last("success"));
		assertEquals("列表中没有找到包含 (zz) 字段的数据", Journal.last("tip"));
		// The miss on zz does not move focus, so node 22, found by the search for 应, stays focused
		// and filters the rows to dc1.
		assertEquals("22", view.getPageCache().get("focusnodeid"));
		assertEquals("rows=1 [31:dc1]", rows());
		act(view, "search:searchap=");
		// An empty search puts the focus back on root.
		assertEquals("root", view.getPageCache().get("focusnodeid"));
	}

	@Test
	void refreshAndDeleteKeepTheNodesFilter() throws Exception {
		FormView view = open("node:treeviewap=12", "op:refresh");
		assertEquals("rows=1 [32:dc2]", rows());
		act(view, "node:treeviewap=root", "select:31", "op:delete");
		assertEquals(List.of("isc_data_copy#31"), Journal.texts("deleted"));
		// Deleting 31 from the root view leaves only dc2.
		assertEquals("rows=1 [32:dc2]", rows());
	}

	@Test
	void categoriesAreAddedEditedAndDeletedFromTheTree() throws Exception {
		// On data source nodes the category operations open the data source form, with callbacks
		// named after the operations.
		FormView view = open("node:treeviewap=12", "op:schema_category_add", "op:schema_category_edit");
		assertEquals(List.of("isc_data_source \"添加数据源\" {\"schema_category_id\":12} callback=schema_category_add",
				"isc_data_source \"修改数据源\" pk=12 callback=schema_category_edit"), Journal.texts("open"));
		act(view, "set:classification=customsystem", "op:schema_category_edit", "op:schema_category_delete", "confirm:deleteCategory=Yes");
		assertEquals(List.of("不允许编辑根节点", "不允许删除根节点。"), Journal.texts("tip"));
		act(view, "node:treeviewap=22", "op:schema_category_delete", "confirm:deleteCategory=Yes");
		assertEquals("数据存在引用不能被删除。", Journal.last("tip"));
		act(view, "op:schema_category_add");
		act(Host.act(view, "focus:isc_schema_category"), "set:number=ar2", "set:name=预收", "op:save");
		act(view, "close:schema_category_add");
		// The new category is added as a child of the focused node 22 and gets id 1000001.
		assertEquals("[root:自定义分类[21:财务[22:应收[1000001:预收]], 23:人事]]", tree());
		act(view, "node:treeviewap=1000001", "op:schema_category_delete", "confirm:deleteCategory=Yes");
		assertEquals("删除成功。", Journal.last("success"));
		assertEquals("[root:自定义分类[21:财务[22:应收], 23:人事]]", tree());
	}
}
