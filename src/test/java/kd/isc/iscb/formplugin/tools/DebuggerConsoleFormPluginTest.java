/*
 * Opens the debugger console plugin with no parameters and checks that its editor is read-only and
 * set up for the debugger, with the ready text and the script keywords, and that the resource tree
 * shows the data copy node and has it focused.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.host.ConsoleHost;
import kd.bos.mvc.form.FormView;

class DebuggerConsoleFormPluginTest {
	@SuppressWarnings("unchecked")
	@Test
	void initShowsAReadOnlyConsoleAndTheDebuggableResources() throws Exception {
		FormView view = ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "tools.DebuggerConsoleFormPlugin");
		Map<String, Object> data = ((CustomControl) view.getControl("editor")).getData();
		assertEquals(false, data.get("editable"));
		assertEquals(true, data.get("for_debugger"));
		assertEquals("Debugger is ready.", data.get("script"));
		assertTrue(((Map<String, Object>) data.get("keywords")).containsKey("function"));
		// The tree must contain isc_data_copy with this title and hold the focus on that node
		// after init.
		TreeView tree = view.getControl("debuggable_res_tree");
		assertEquals("数据集成方案", tree.find("isc_data_copy").getText());
		assertEquals("isc_data_copy", tree.getTreeState().getFocusNodeId());
	}
}
