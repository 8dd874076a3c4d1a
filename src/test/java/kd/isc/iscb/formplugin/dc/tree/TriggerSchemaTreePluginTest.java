/*
 * Checks that the data-copy trigger tree list filters triggers through the schema of the category
 * node chosen. It switches classification, disables a row and refreshes from the root between
 * checks.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static kd.isc.iscb.formplugin.dc.tree.Trees.list;
import static kd.isc.iscb.formplugin.dc.tree.Trees.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class TriggerSchemaTreePluginTest {
	@Test
	void triggersAreFilteredThroughTheirSchema() throws Exception {
		FormView view = list("TriggerSchemaTreePlugin", "isc_data_copy_trigger", "node:treeviewap=12");
		assertEquals("rows=1 [42:tr2]", rows());
		// Each step holds two actions and the rows expected after them. Disabling trigger 41 still
		// leaves it listed, and a refresh at the root shows both triggers.
		String[][] steps = { { "set:classification=tarsystem", "node:treeviewap=12", "rows=1 [41:tr1]" },
				{ "set:classification=customsystem", "node:treeviewap=21", "rows=1 [41:tr1]" },
				{ "select:41", "op:disable", "rows=1 [41:tr1]" }, { "node:treeviewap=root", "op:refresh", "rows=2 [41:tr1, 42:tr2]" } };
		for (String[] s : steps) {
			Host.act(view, s[0]);
			Host.act(view, s[1]);
			// The second action labels any failed assertion, which shows the step that went wrong.
			assertEquals(s[2], rows(), s[1]);
		}
	}
}
