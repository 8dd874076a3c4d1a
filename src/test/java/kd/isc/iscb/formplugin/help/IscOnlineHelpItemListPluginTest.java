/*
 * Tests the help item list plugin: moving selected items to another category, and exporting and
 * importing items and categories. categories reads each item's category id straight from the ISCB
 * database, ordered by fid, so a test can compare every row before and after. try-with-resources
 * closes the result set, statement and connection even when a query fails.
 */
package kd.isc.iscb.formplugin.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Databases;
import kd.bos.host.Journal;
import kd.bos.host.Store;

class IscOnlineHelpItemListPluginTest {
	private static List<Long> categories() throws Exception {
		List<Long> list = new ArrayList<>();
		try (Connection cn = Databases.connect("ISCB"); Statement st = cn.createStatement();
				ResultSet rs = st.executeQuery("select fcategory_id from t_iscb_help_item order by fid")) {
			while (rs.next()) {
				list.add(rs.getLong(1));
			}
		}
		return list;
	}

	@Test
	void selectedItemsMoveToTheOneCategoryChosen() throws Exception {
		// Two categories are chosen in the picker, which is refused with a tip. The item
		// categories stay 2, 4, 2, 2.
		IscOnlineHelperPluginTest.open("help.IscOnlineHelpItemListPlugin", "--list", "select:11,13", "op:modify_category",
				"focus:isc_help_category", "select:1,4", "focus:parent", "close:modify_category");
		assertEquals("list isc_help_category \"帮助分类\" callback=modify_category", Journal.last("open"));
		assertEquals("请选择一个分类。", Journal.last("tip"));
		assertEquals(List.of(2L, 4L, 2L, 2L), categories());
		// With one category chosen, items 11 and 13, the first and third rows, move to 4 and the
		// list becomes 4, 4, 4, 2.
		IscOnlineHelperPluginTest.open("help.IscOnlineHelpItemListPlugin", "--list", "select:11,13", "op:modify_category",
				"focus:isc_help_category", "select:4", "focus:parent", "close:modify_category");
		assertEquals("批量修改分类成功。", Journal.last("success"));
		assertEquals(List.of(4L, 4L, 4L, 2L), categories());
	}

	@Test
	void movedItemsShowTheirNewCategory() throws Exception {
		// A close callback that carries the chosen id list directly, here [4], also moves the
		// items.
		IscOnlineHelperPluginTest.open("help.IscOnlineHelpItemListPlugin", "--list", "select:11,13", "op:modify_category",
				"close:modify_category=[4]");
		assertEquals(4L, Store.get("isc_help_item", 13L).getLong("group"));
	}

	@Test
	void itemsAndCategoriesAreExportedAndImported() throws Exception {
		// Each row holds the list plugin, its entity and the selected ids. The same export, zip
		// and import steps run for items and for categories, and the selected ids are passed on as
		// the export data.
		for (String[] list : new String[][] { { "help.IscOnlineHelpItemListPlugin", "isc_help_item", "12,14" },
				{ "help.IscOnlineHelpCategoryListPlugin", "isc_help_category", "2,4" } }) {
			IscOnlineHelperPluginTest.open(list[0], "--list", "select:" + list[2], "op:exportschema", "op:exportzip", "op:importschema");
			assertTrue(Journal.last("download").endsWith("/" + list[1] + ".json"));
			assertTrue(Journal.texts("open").containsAll(List.of("isc_export_progress \"导出zip包\" {\"data\":\"" + list[2] + "\",\"entity\":\"" + list[1] + "\"}",
					"isc_import_schema \"导入\" {\"entityName\":\"" + list[1] + "\"} callback=importschema")));
		}
	}
}
