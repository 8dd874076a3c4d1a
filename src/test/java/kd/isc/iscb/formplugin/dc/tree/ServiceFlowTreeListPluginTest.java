/*
 * Scripts the service-flow tree list over the shared tree data. Choosing a category node filters
 * the listed flows by that category. The tree's category operations open the category form, refuse
 * some changes or delete, and the tree is redrawn once a child form closes.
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

class ServiceFlowTreeListPluginTest {
	private static FormView open(String... actions) throws Exception {
		return list("ServiceFlowTreeListPlugin", "isc_service_flow", actions);
	}

	@Test
	void aCategoryShowsItsFlowsAndThoseOfItsSubcategories() throws Exception {
		// Node 21 lists only flow 51. After 51 is deleted the list is empty, and the root then
		// shows only flow 52.
		FormView view = open("set:classification=customsystem", "node:treeviewap=21");
		assertEquals("rows=1 [51:sf1]", rows());
		Host.act(view, "select:51");
		Host.act(view, "op:delete");
		assertEquals("rows=0", rows());
		Host.act(view, "node:treeviewap=root");
		assertEquals("rows=1 [52:sf2]", rows());
	}

	@Test
	void categoriesAreMaintainedFromTheTree() throws Exception {
		// With the root selected, edit and delete are refused with tips, and add opens the
		// category form with parent id 0. Node 22 is referenced, so No leaves it alone and Yes
		// ends in an error. Node 23 then opens for editing with the edit callback.
		FormView view = open("set:classification=customsystem", "op:schema_category_edit", "op:schema_category_add",
				"op:schema_category_delete", "confirm:deleteCategory=Yes", "node:treeviewap=22", "op:schema_category_delete",
				"confirm:deleteCategory=No", "op:schema_category_delete", "confirm:deleteCategory=Yes", "node:treeviewap=23",
				"op:schema_category_edit");
		assertEquals(List.of("不允许编辑根节点！", "不允许删除根节点。"), Journal.texts("tip"));
		assertEquals(List.of("isc_schema_category \"添加分类\" {\"schema_category_id\":0} callback=schema_category_add",
				"isc_schema_category \"修改分类\" pk=23 callback=schema_category_edit"), Journal.texts("open"));
		assertEquals(List.of("数据存在引用不能被删除。"), Journal.texts("error"));
		// Each act refocuses the child category form first. Saving the rename and then closing
		// with the edit callback redraws the tree with 23 renamed.
		Host.act(Host.act(view, "focus:isc_schema_category"), "set:name=人事部");
		Host.act(Host.act(view, "focus:isc_schema_category"), "op:save");
		Host.act(view, "close:schema_category_edit");
		assertEquals("[root:自定义分类[21:财务[22:应收], 23:人事部]]", tree());
	}
}
