/*
 * Checks the operation-parameter picker, run through the helper in AggrFnSelectorFormPluginTest.
 * Known parameters from the op_param JSON get their rows selected, and unknown ones get a row
 * appended. The values show as strings in the code editor, and OK returns the selection as
 * tab-indented JSON. Input that is not JSON, and a key in different letter case, are covered too.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class OpParamsSelectorFormPluginTest {
	@Test
	void preselectsGivenParamsAndReturnsTheirValues() throws Exception {
		FormView view = AggrFnSelectorFormPluginTest.run("dc.OpParamsSelectorFormPlugin", "--param",
				"op_param=\"{\\\"ignorewarn\\\":false,\\\"my_op_param\\\":7}\"");
		// my_op_param is not a listed parameter, so it is appended as the last row.
		int last = view.getModel().getEntryRowCount("entryentity") - 1;
		assertEquals("my_op_param", view.getModel().getEntryEntity("entryentity").get(last).getString("op_param"));
		// Row 1 holds ignorewarn, so the given keys select rows 1 and last.
		assertArrayEquals(new int[] { 1, last }, ((EntryGrid) view.getControl("entryentity")).getSelectRows());
		String text = ((CodeEdit) view.getControl("codeeditap")).getText();
		// Values are rendered as strings: false becomes "false" and 7 becomes "7".
		assertTrue(text.contains("\"ignorewarn\":\"false\"") && text.contains("\"my_op_param\":\"7\""), text);
		// Input that is not JSON adds no extra row, so this form has one row fewer than the first.
		FormView next = AggrFnSelectorFormPluginTest.run("dc.OpParamsSelectorFormPlugin", "--param", "op_param=\"no json\"",
				"row:entryentity=0", "click:btnok");
		// Only row 0 is selected, so the result holds just ishasright with its default value.
		assertEquals("{op_param={\n\t\"ishasright\":\"true\"\n}}", Journal.last("return"));
		assertEquals(last, next.getModel().getEntryRowCount("entryentity"));
		assertEquals("{\n\t\"ignorewarn\":\"true\"\n}", next.getModel().getEntryEntity("entryentity").get(1).getString("default"));
		// IgnoreWarn keeps its own spelling and given value in the result.
		AggrFnSelectorFormPluginTest.run("dc.OpParamsSelectorFormPlugin", "--param", "op_param=\"{\\\"IgnoreWarn\\\":false}\"", "click:btnok");
		assertEquals("{op_param={\n\t\"IgnoreWarn\":\"false\"\n}}", Journal.last("return"));
	}
}
