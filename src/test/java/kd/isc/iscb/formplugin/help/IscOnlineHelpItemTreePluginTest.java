/*
 * Covers the help manual's tree view: the items listed for a scene, filtering by category, showing
 * an item's markdown, searching, editing categories, and rebuilding help from the packaged
 * content. manual opens the manual the way the script editor's helper does and returns the inner
 * view from the "focus:" step. lastRows picks the most recent list-content entry from the journal,
 * so assertions always see the list as it stands after the last action.
 */
package kd.isc.iscb.formplugin.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class IscOnlineHelpItemTreePluginTest {
	/** The manual as the script editor's helper opens it for the form named. */
	private static FormView manual(String pluginName) throws Exception {
		FormView view = IscOnlineHelperPluginTest.open("help.IscShowHelperFormPlugin", "--param", "plugin_name=" + pluginName);
		return Host.act(view, "focus:isc_online_helper_view");
	}

	private static String lastRows() {
		List<String> c = Journal.texts("control");
		// reduce keeps the later of each pair, which leaves the last matching entry. The result is
		// null when the list never reported.
		return c.stream().filter(s -> s.startsWith("billlistap: ")).reduce((a, b) -> b).orElse(null);
	}

	@Test
	void opensOnTheItemsOfTheScene() throws Exception {
		// The isc_apic_script scene leaves out item 13, vc_map, but the tree still shows empty
		// category 3. The portal scene lists all four items.
		manual("isc_apic_script");
		assertEquals("billlistap: rows=3 [11:substr, 12:parse_date, 14:todo]", lastRows());
		assertTrue(Journal.texts("control").contains("treeviewap: tree [0:全部[1:脚本函数[2:字符串, 4:日期], 3:空分类]]"));
		manual("isc_portal_advertising");
		assertEquals("billlistap: rows=4 [11:substr, 12:parse_date, 13:vc_map, 14:todo]", lastRows());
	}

	@Test
	void categoriesFilterTheListAndItemsShowTheirScenes() throws Exception {
		FormView view = manual("isc_apic_script");
		Host.act(view, "node:treeviewap=4");
		assertEquals("billlistap: rows=1 [12:parse_date]", lastRows());
		Host.act(view, "listrow:billlistap=0");
		assertEquals("markdownap: text=# parse_date\n把文本解析为日期。\n####  适用场景：\n- 自定义API\n- API定时调度\n#### 基本用法：\n```\n"
				+ "parse_date(s, 'yyyy-MM-dd')\n```", Journal.last("control"));
		// After category 2 is chosen and the list refreshed, vc_map is listed again even though
		// the scene list left it out.
		Host.act(view, "node:treeviewap=2");
		Host.act(view, "click:refresh");
		assertEquals("billlistap: rows=3 [11:substr, 13:vc_map, 14:todo]", lastRows());
		Host.act(view, "listrow:billlistap=0");
		assertEquals("markdownap: text=# substr\n####  适用场景：\n- 所有脚本场景\n#### \nsubstr(s, from, to)", Journal.last("control"));
		Host.act(view, "listrow:billlistap=2");
		// Item 14 has no content, so a fixed placeholder text is shown.
		assertEquals("markdownap: text=该插件正在快马加鞭的开发中......", Journal.last("control"));
	}

	@Test
	void searchFindsCategoriesThenItems() throws Exception {
		FormView view = manual("isc_portal_advertising");
		// A category-name match focuses that node and lists its items. "PARSE" matches parse_date
		// regardless of case and focuses its category, 4.
		Host.act(view, "search:searchap=字符串");
		assertTrue(Journal.texts("control").contains("treeviewap: focus 2"));
		assertEquals("billlistap: rows=3 [11:substr, 13:vc_map, 14:todo]", lastRows());
		Host.act(view, "search:searchap=PARSE");
		assertTrue(Journal.texts("control").containsAll(List.of("treeviewap: focus 4", "billlistap: rows=1 [12:parse_date]")));
		Host.act(view, "search:searchap=nothing");
		assertEquals("很抱歉没有找到匹配的帮助信息。", Journal.last("tip"));
	}

	@Test
	void categoriesAreAddedEditedAndDeleted() throws Exception {
		FormView view = manual("VC");
		// Edit needs a selected child node. Delete refuses node 1, which has children, and removes
		// empty node 3.
		Host.act(view, "click:btnedit");
		assertEquals("请选择一个树子节点。", Journal.last("tip"));
		Host.act(view, "node:treeviewap=2");
		Host.act(view, "click:btnedit");
		assertEquals("isc_help_category pk=2 {\"MUTEX_OBJ_ID\":\"2\"} callback=edit_category", Journal.last("open"));
		Host.act(view, "node:treeviewap=1");
		Host.act(view, "click:btndel");
		assertEquals("当前树节点存在子级，请先删除子级。", Journal.last("tip"));
		Host.act(view, "node:treeviewap=3");
		Host.act(view, "click:btndel");
		assertEquals("删除成功。", Journal.last("success"));
		assertEquals(null, Store.get("isc_help_category", 3L));
		Host.act(view, "click:btnnew");
		assertEquals("isc_help_category callback=add_category", Journal.last("open"));
		// The test saves the new category itself, using the object fetched for 2 with id 5, a new
		// name and parent 2. The "success" close then redraws the tree with 5 under 2.
		DynamicObject added = Store.get("isc_help_category", 2L);
		added.set("id", 5L);
		added.set("name", "新分类");
		added.set("parent", 2L);
		Store.save(added);
		Host.act(view, "close:add_category=\"success\"");
		assertTrue(Journal.texts("control").contains("treeviewap: tree [0:全部[1:脚本函数[2:字符串[5:新分类], 4:日期]]]"));
	}

	@Test
	void rebuildImportsThePackagedHelp() throws Exception {
		// The rebuild runs as a job. It reports both packaged items imported, stores item 900011,
		// and opens a progress form for the job.
		Host.act(manual("SA"), "op:rebuild");
		assertEquals("重建脚本帮助: S 已导入 2/2", Journal.last("job"));
		assertEquals("返回结果", Store.get("isc_help_item", 900011L).get("name"));
		assertTrue(Journal.last("open").startsWith("isc_job_progress \"重建脚本帮助\" {\"job_id\":"));
	}
}
