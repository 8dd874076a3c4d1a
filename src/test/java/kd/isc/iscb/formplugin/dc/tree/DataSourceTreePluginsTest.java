/*
 * Runs three tree-list plugins against the shared fixture and compares the filter title, the tree
 * and the rows for each. Node 11 is clicked between node 12 and root, so root is always reached
 * from another node. Further tests check that search narrows the tree, that new passes the focused
 * source, and that the plugins refuse a category form.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static kd.isc.iscb.formplugin.dc.tree.Trees.list;
import static kd.isc.iscb.formplugin.dc.tree.Trees.rows;
import static kd.isc.iscb.formplugin.dc.tree.Trees.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** The tree lists of data sources alone: base data schemas, data set schemas, value conversion rules. */
class DataSourceTreePluginsTest {
	@Test
	void theListShowsTheRowsOfTheClickedDataSource() throws Exception {
		// Columns are plugin, entity, title, rows for node 12, and rows after returning to root.
		String[][] cases = { { "BasedataSchemaTreePlugin", "isc_base_schema", "集成基础资料列表", "rows=1 [72:bs2]", "rows=2 [71:bs1, 72:bs2]" },
				{ "DataSetSchemaTreePlugin", "isc_dataset_schema", "数据集方案列表", "rows=0", "rows=1 [81:ds1]" },
				{ "ValueConvertRuleTreePlugin", "isc_value_conver_rule", "值转换规则列表", "rows=1 [91:vc1]", "rows=1 [91:vc1]" } };
		for (String[] c : cases) {
			FormView view = list(c[0], c[1], "node:treeviewap=12");
			assertEquals(true, Journal.texts("control").contains("filtercontainerap: title=" + c[2]));
			assertEquals("[root:源系统[11:ERP系统, 12:CRM系统]]", tree());
			assertEquals(c[3], rows(), c[0]);
			Host.act(view, "node:treeviewap=11");
			Host.act(view, "node:treeviewap=root");
			assertEquals(c[4], rows(), c[0]);
		}
		// Searching ERP keeps only the matching data source node under the root.
		list("BasedataSchemaTreePlugin", "isc_base_schema", "search:searchap=ERP");
		assertEquals("[root:源系统[11:ERP系统]]", tree());
	}

	@Test
	void newDataSetSchemaTakesTheFocusedDataSource() throws Exception {
		list("DataSetSchemaTreePlugin", "isc_dataset_schema", "op:custom_new", "node:treeviewap=root", "op:custom_new",
				"node:treeviewap=11", "op:custom_new");
		// New without focus or on root opens the plain form; on node 11 it passes source_id as the
		// string "11".
		assertEquals(List.of("isc_dataset_schema", "isc_dataset_schema", "isc_dataset_schema {\"source_id\":\"11\"}"), Journal.texts("open"));
	}

	@Test
	void onASchemaCategoryFormTheyRefuseCategories() throws Exception {
		// Opening on the category-based form isc_integration_schema makes the plugin report that
		// categories are unsupported.
		ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "dc.tree.ValueConvertRuleTreePlugin", "--list", "--form",
				"isc_integration_schema", "--entity", "isc_value_conver_rule", "--data", Trees.DATA);
		assertEquals("暂不支持方案分类", Journal.last("error"));
	}
}
