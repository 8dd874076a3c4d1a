/*
 * Tests the resource licence form, which shows a tree of resource types next to a list of
 * resources with their white-list state. Selecting a tree node fills the list with that type's
 * rows and the total label; selecting ROOT alone does not reload, and refresh loads every
 * resource. Export checks the selection, the row limit, the white list and the node in that order,
 * and only resources outside the white list are written to the downloaded JSON.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class IscResourceLicenseFormPluginTest {
	private static FormView run(String... actions) throws Exception {
		String[] all = new String[actions.length + 3];
		String[] head = { "tools.IscResourceLicenseFormPlugin", "--data", "src/test/resources/tools/resource-license.json" };
		System.arraycopy(head, 0, all, 0, 3);
		System.arraycopy(actions, 0, all, 3, actions.length);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	/**
	 * Joins eight columns of row i with spaces, so a whole row is compared in one string and a
	 * null value shows as "null".
	 */
	private static String row(IDataModel m, int i) {
		return m.getValue("type", i) + " " + m.getValue("number", i) + " " + m.getValue("name", i) + " " + m.getValue("spk", i) + " "
				+ m.getValue("white_list", i) + " " + m.getValue("license_state", i) + " " + m.getValue("creator", i) + " "
				+ m.getValue("modifier", i);
	}

	private static String total(FormView view) {
		return ((Label) view.getControl("total_nums")).getText();
	}

	@Test
	void treeAndListsShowTheResourcesWithTheirWhiteListState() throws Exception {
		FormView view = run();
		TreeView tree = view.getControl("treeviewap");
		// The root shows 5 records in total while holding 6 child nodes, so there are more type
		// nodes than loaded records.
		assertEquals("全部（共5条）", tree.find("ROOT").getText());
		assertEquals(6, tree.find("ROOT").getChildren().size());
		assertEquals("服务流程", tree.find("isc_service_flow").getText());
		IDataModel m = view.getModel();
		// At open only the isc_data_copy rows are listed, two of them.
		assertEquals("共2条", total(view));
		assertEquals("isc_data_copy DC2 copy 2 12 true NORMAL Ben Ben", row(m, 0));
		assertEquals("isc_data_copy DC1 copy 1 11 false null Ann Ben", row(m, 1));
		// license_state is coloured per row: green for the white-listed NORMAL row, red for the
		// row outside the white list.
		assertTrue(Journal.texts("control").contains(
				"entryentity: cell styles [license_state[0] color rgb(5,183,127), license_state[1] color rgb(255,0,0)]"));

		Host.act(view, "node:treeviewap=isc_service_flow");
		assertEquals("isc_service_flow SF1 flow 1 21 true EXPIRED Ann Ann", row(m, 0));
		Host.act(view, "node:treeviewap=isc_metadata_schema");
		assertEquals("isc_metadata_schema MS1 schema 1 51 false null Ann Ann", row(m, 0));
		assertEquals("共1条", total(view));
		// Selecting ROOT keeps the previous total until refresh, which then lists all 5 resources.
		Host.act(view, "node:treeviewap=ROOT");
		assertEquals("共1条", total(view));
		Host.act(view, "op:refresh");
		assertEquals("共5条", total(view));
		assertEquals("isc_data_copy DC2 copy 2 12 true NORMAL Ben Ben", row(m, 0));
		assertEquals("isc_apic_webapi W1 web 1 61 false null Ben Ben", row(m, 2));

		// A link on row 2's number opens that resource, the web API with pk 61.
		Host.act(view, "link:number=2");
		assertEquals("isc_apic_webapi pk=61", Journal.last("open"));
		Host.act(view, "op:isc_white_list");
		// The white list opens filtered to the resource types, starting with isc_data_copy.
		assertTrue(Journal.last("open").startsWith("list isc_white_list filter=[type in [isc_data_copy, isc_service_flow, isc_apic_script,"));
	}

	@Test
	void exportTakesTheSelectedResourcesOutsideTheWhiteList() throws Exception {
		// With nothing selected, export stops with a tip.
		FormView view = run("op:export");
		assertEquals("请至少选择一条数据", Journal.last("tip"));
		EntryGrid grid = view.getControl("entryentity");
		// 101 selected rows exceed the limit of 100 rows per export.
		grid.selectRows(IntStream.range(0, 101).toArray(), 0);
		Host.act(view, "op:export");
		assertEquals("单次最多导出100行", Journal.last("tip"));
		// Row 0 is white-listed, so exporting it alone is refused and nothing is downloaded.
		Host.act(view, "row:entryentity=0");
		Host.act(view, "op:export");
		assertEquals("您选中的数据在白名单内，不能导出", Journal.last("tip"));
		assertNull(Journal.last("download"));

		// With rows 0 and 1 selected, the confirm reports 2 chosen, 1 white-listed and 1 left; Yes
		// writes only row 1, DC1, as a JSON array of number, name and id.
		grid.selectRows(new int[] { 0, 1 }, 0);
		Host.act(view, "op:export");
		assertEquals("[exportConfirm] 您选择了2条数据，其中1条在白名单，不会导出，是否执行剩下1条数据的导出操作？", Journal.last("confirm"));
		Host.act(view, "confirm:exportConfirm=Yes");
		String file = new String(Files.readAllBytes(Paths.get(URI.create(Journal.last("download")))), "UTF-8");
		assertEquals("[{\"number\":\"DC1\",\"name\":\"copy 1\",\"id\":11}]", file);

		// Under ROOT the type is not fixed, so export asks for a specific resource type first.
		Host.act(view, "node:treeviewap=ROOT");
		Host.act(view, "row:entryentity=1");
		Host.act(view, "op:export");
		assertEquals("请在左侧选中具体的资源类型后再选择资源导出", Journal.last("tip"));
	}
}
