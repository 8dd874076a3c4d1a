/*
 * Opens the licence schema tree form directly with custom params and checks its tree of accounts
 * and licence categories and its grid of connections. open reloads the fixture into the host and
 * refreshes the licence cache before each form, so the licence data comes from the fixture. grid
 * renders each entry row as number/status/failure time. Focusing nodes and searching filter the
 * grid, and with no params the tree has no nodes.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;

class LicenseSchemaTreePluginTest {
	private static FormView open(Map<String, Object> params) throws Exception {
		Host.start(new String(Files.readAllBytes(Paths.get(Trees.DATA)), "UTF-8"));
		IscLicenseUtil.refreshCache();
		FormShowParameter p = new FormShowParameter();
		p.setFormId("isc_license_schema_tree");
		params.forEach(p::setCustomParam);
		return Host.open(p, List.of("dc.tree.LicenseSchemaTreePlugin"));
	}

	private static String grid(FormView view) {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject r : view.getModel().getEntryEntity("entryentity")) {
			sb.append(r.get("number")).append('/').append(r.get("license_status")).append('/').append(r.get("failure_time")).append(' ');
		}
		// Rows are joined by spaces; with no rows the result is the empty string.
		return sb.toString().trim();
	}

	@Test
	void treeOfAccountsAndCategoriesShowsTheirConnectionLicences() throws Exception {
		FormView view = open(Map.of("accountId", "console", "license_catagory", "MQ_SERVER,BIZ_WEBAPI,BIZ_OTHER", "acId", "console",
				"licenseCatagory", "BIZ_OTHER"));
		TreeView tree = view.getControl("treeviewap");
		// Category node ids are read from the tree, not fixed, and the children follow the order
		// of license_catagory.
		List<TreeNode> cats = tree.find("console").getChildren();
		assertEquals("[root:数据中心[console:console[" + cats.get(0).getId() + ":消息服务, " + cats.get(1).getId() + ":WebAPI连接, "
				+ cats.get(2).getId() + ":其他]]]", tree.getNodes().toString());
		// licenseCatagory BIZ_OTHER selects the focused node, the third child.
		assertEquals(cats.get(2).getId(), tree.getTreeState().getFocusNode().get("id"));
		assertEquals("db_erp/expired/1970-01-01", grid(view));
		// The expired status cell in row 0 is coloured dark red.
		assertEquals("cell styles [license_status[0] color rgb(128,0,0)]", Trees.last("entryentity"));
		assertEquals("items=[mysql=MySQL]", Trees.last("type"));
		Host.act(view, "node:treeviewap=root");
		assertEquals("mq1/expired/1970-01-01 api_crm/expired/1970-01-01 db_erp/expired/1970-01-01", grid(view));
		Host.act(view, "search:searchap=CRM");
		assertEquals("api_crm/expired/1970-01-01", grid(view));
		Host.act(view, "node:treeviewap=" + cats.get(0).getId());
		assertEquals("mq1/expired/1970-01-01", grid(view));
		Host.act(view, "search:searchap=x");
		// A search matching no connection empties the grid.
		assertEquals("", grid(view));

		view = open(Map.of());
		// Without an account param the tree has no nodes.
		assertEquals(List.of(), ((TreeView) view.getControl("treeviewap")).getNodes());
	}
}
