/*
 * Drives the schema-category list plugin and the schema-category form plugin through the console
 * host against the shared tree test data. It checks the list rows, the forms the list opens and
 * the tips and saves written to the journal. The run helper builds one argument vector: the plugin
 * class under dc.tree, the isc_schema_category entity, the data file, and then the scripted
 * actions, which play in the order given.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static kd.isc.iscb.formplugin.dc.tree.Trees.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** The list of schema categories (SchemaCategoryTreeListPlugin) and their form (SchemaCategoryTreePlugin). */
class SchemaCategoryTreePluginsTest {
	private static FormView run(String plugin, String... args) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.tree." + plugin, "--entity", "isc_schema_category", "--data", Trees.DATA),
				Stream.of(args)).toArray(String[]::new);
		// Console output goes to a null stream, so the assertions rely only on the returned view,
		// the host's records of shown forms and the journal.
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	@Test
	void listOrdersByChangeOpensPresetOnesReadOnlyAndKeepsPresetParentsChildless() throws Exception {
		// Row links are by row index. The rows are 22, 23 and 21 in that order, so link 2 opens pk
		// 21 and link 1 opens pk 23. After that, new is pressed under node 21, node 23 and the
		// root.
		FormView list = run("SchemaCategoryTreeListPlugin", "--list", "link:number=2", "link:number=1", "node:treeviewap=21",
				"op:new", "node:treeviewap=23", "op:new", "node:treeviewap=root", "op:new");
		assertEquals("rows=3 [22:ar, 23:hr, 21:fin]", rows());
		List<FormShowParameter> shown = Host.shown(list);
		// Preset category 21 opens in VIEW status and ordinary category 23 opens in EDIT status.
		// The pk is read through the bill show parameter.
		assertEquals(List.of(21L, OperationStatus.VIEW, 23L, OperationStatus.EDIT), List.of(((kd.bos.bill.BillShowParameter) shown.get(0))
				.getPkId(), shown.get(0).getStatus(), ((kd.bos.bill.BillShowParameter) shown.get(1)).getPkId(), shown.get(1).getStatus()));
		// Of the three new operations, only the one under node 21 is refused, because its parent
		// is preset. That leaves a single tip.
		assertEquals(List.of("父节点【财务】为预置数据，不允许手动创建子节点."), Journal.texts("tip"));
	}

	@Test
	void formTakesItsParentAndRefusesPresetParentsAndTwins() throws Exception {
		// The schema_category_id param becomes the new record's parent_id. Saving under preset
		// parent 21 is then refused with a tip.
		FormView form = run("SchemaCategoryTreePlugin", "--param", "schema_category_id=21", "set:number=x", "set:name=y", "op:save");
		assertEquals(21L, form.getModel().getValue("parent_id"));
		assertEquals("父节点【财务】是预置数据，不允许创建子节点。", Journal.last("tip"));
		// Number hr already exists under the default parent, so the first save is refused. Number
		// hr2 with name 人事 clashes by name, so the second save is also refused. The third save,
		// with name 人事2, passes, which gives two tips and one save.
		run("SchemaCategoryTreePlugin", "set:number=hr", "set:name=y", "op:save", "set:number=hr2", "set:name=人事", "op:save",
				"set:name=人事2", "op:save");
		assertEquals(2, Journal.texts("tip").size());
		assertEquals("同一父节点下，编码或名称不能重复。", Journal.last("tip"));
		assertEquals(1, Journal.texts("saved").size());
		// Renaming the existing category 23 to a name that is unique among its siblings saves
		// under its own pk.
		run("SchemaCategoryTreePlugin", "--pk", "23", "set:name=人事部", "op:save");
		assertTrue(Journal.last("saved").startsWith("isc_schema_category#23"));
		// Opening preset category 21 hides buttonap1.
		run("SchemaCategoryTreePlugin", "--pk", "21");
		assertEquals("buttonap1: visible=false", Journal.last("control"));
	}
}
