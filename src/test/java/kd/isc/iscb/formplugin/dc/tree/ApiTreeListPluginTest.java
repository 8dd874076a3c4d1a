/*
 * Tests the API list with a tree beside it, opened through Trees.list with ApiTreeListPlugin on
 * the external-API entity. Depending on classification, the tree is built from data sources or
 * from custom categories, and the focused node filters the rows; Trees.tree and Trees.rows render
 * the current tree and rows as text for comparison. The buttons open the data source form or the
 * category form with a callback. Deleting is refused for the root and for referenced nodes.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static kd.isc.iscb.formplugin.dc.tree.Trees.list;
import static kd.isc.iscb.formplugin.dc.tree.Trees.rows;
import static kd.isc.iscb.formplugin.dc.tree.Trees.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class ApiTreeListPluginTest {
	/**
	 * Package-private so ApiTreeUtilTest can open the same list.
	 */
	static FormView open(String... actions) throws Exception {
		return list("ApiTreeListPlugin", "isc_apic_for_external_api", actions);
	}

	@Test
	void dataSourceOrCategoryTreeFiltersTheApis() throws Exception {
		FormView view = open("node:treeviewap=12");
		assertEquals("items=[srcsystem=数据源, customsystem=自定义分类]", Trees.last("classification"));
		assertEquals("[root:数据源[11:ERP系统, 12:CRM系统]]", tree());
		assertEquals("rows=1 [62:api2]", rows());
		Host.act(view, "set:classification=tarsystem");
		// tarsystem is not among the offered items, so setting it leaves the classification at
		// srcsystem.
		assertEquals("srcsystem", view.getModel().getValue("classification"));
		Host.act(view, "set:classification=customsystem");
		Host.act(view, "node:treeviewap=21");
		assertEquals("rows=1 [61:api1]", rows());
	}

	@Test
	void buttonsMaintainDataSourcesOrCategories() throws Exception {
		// On data source node 12, new opens the data source form with 12 as the category id and
		// edit opens record 12; deleting 12 is refused because it is referenced.
		FormView view = open("node:treeviewap=12", "click:btnnew", "click:btnedit", "click:btndel", "confirm:deleteCategory=Yes");
		assertEquals(List.of("isc_data_source \"添加数据源\" {\"schema_category_id\":12} callback=addCateGory",
				"isc_data_source \"修改数据源\" pk=12 callback=editCateGory"), Journal.texts("open"));
		assertEquals("数据存在引用不能被删除。", Journal.last("tip"));
		for (String a : new String[] { "node:treeviewap=root", "click:btnedit", "click:btndel", "confirm:deleteCategory=Yes",
				"set:classification=customsystem", "click:btnnew" }) {
			Host.act(view, a);
		}
		assertEquals(List.of("数据存在引用不能被删除。", "不允许编辑根节点。", "不允许删除根节点。"), Journal.texts("tip"));
		Host.act(Host.act(view, "focus:isc_schema_category"), "set:name=新分类");
		Host.act(Host.act(view, "focus:isc_schema_category"), "op:save");
		Host.act(view, "close:addCateGory");
		// The saved category gets id 1000001 and appears under the root once the addCateGory
		// callback runs.
		assertEquals("[root:自定义分类[21:财务[22:应收], 23:人事, 1000001:新分类]]", tree());
		Host.act(view, "node:treeviewap=1000001");
		Host.act(view, "click:btndel");
		Host.act(view, "confirm:deleteCategory=Yes");
		// The new category has no references, so deleting it succeeds.
		assertEquals("删除成功。", Journal.last("success"));
	}

	@Test
	void newOpensTheApiFormInTheFocusedCategory() throws Exception {
		// With both plugins, op:new opens the API form with the focused category 21, and the
		// opened form shows that category's name.
		FormView view = list("ApiTreeListPlugin,apic.ExternalApiListPlugin", "isc_apic_for_external_api",
				"set:classification=customsystem", "node:treeviewap=21", "op:new");
		assertEquals("isc_apic_for_external_api {\"schema_category_id\":21}", Journal.last("open"));
		Object category = Host.act(view, "focus:isc_apic_for_external_api").getModel().getValue("schema_category");
		assertEquals("财务", ((DynamicObject) category).get("name"));
	}
}
