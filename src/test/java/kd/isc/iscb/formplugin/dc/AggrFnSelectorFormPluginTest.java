/*
 * Tests the aggregate function picker. It lists the functions with their descriptions, shows help
 * for the selected row in a markdown control, and returns the choice either through btnok or by
 * double-clicking a cell.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.Markdown;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class AggrFnSelectorFormPluginTest {
	/**
	 * Plays a form on the console host with all printed output thrown away. Other tests in this
	 * package reuse it.
	 */
	static FormView run(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	@Test
	void listsFunctionsShowsHelpAndReturnsTheChoice() throws Exception {
		FormView view = run("dc.AggrFnSelectorFormPlugin", "row:entryentity=3");
		// 11 functions are listed, row 3 is count, and each row has its own description.
		assertEquals(11, view.getModel().getEntryRowCount("entryentity"));
		assertEquals("count", view.getModel().getEntryEntity("entryentity").get(3).getString("aggr_fn"));
		assertNotEquals(view.getModel().getEntryEntity("entryentity").get(1).getString("desc"),
				view.getModel().getEntryEntity("entryentity").get(3).getString("desc"));
		// The help pane follows the selected row and starts with a heading for that function.
		assertTrue(((Markdown) view.getControl("markdownap")).getText().startsWith("#### count"));
		run("dc.AggrFnSelectorFormPlugin", "row:entryentity=3", "click:btnok");
		assertEquals("{aggr_fn=count}", Journal.last("return"));
		// Double-clicking row 9's aggr_fn cell returns join(s) without btnok.
		run("dc.AggrFnSelectorFormPlugin", "dblcell:entryentity=aggr_fn,9");
		assertEquals("{aggr_fn=join(s)}", Journal.last("return"));
	}
}
