/*
 * Tests the script editor base class through the empty subclass Editor, run on form
 * isc_script_editor. The editor custom control's data map is the output checked: keywords,
 * all_keys, tips, editable and script come from init, where the environment and the parameters
 * decide the context tips and the read-only mode. One test covers the round trip in which the
 * plugin asks the editor for its script and shows the Base64 text the editor sends back. The
 * static readResource overloads are called directly to check evaluating class-path scripts, the
 * default value for a missing file, and refusing a path with "..".
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.except.IscBizException;

class AbstractScriptEditorFormPluginTest {
	/** The base as it is: the script it gets back is shown. */
	public static class Editor extends AbstractScriptEditorFormPlugin {
	}

	private static FormView run(String... args) throws Exception {
		// The first three slots hold the class name and the form option, and the caller's
		// arguments are copied after them in order.
		String[] all = new String[args.length + 3];
		all[0] = Editor.class.getName();
		all[1] = "--form";
		all[2] = "isc_script_editor";
		System.arraycopy(args, 0, all, 3, args.length);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	/**
	 * The editor control's data map is what init fills, so the assertions read it instead of the
	 * journal.
	 */
	private static Map<String, Object> editor(FormView view) {
		return ((CustomControl) view.getControl("editor")).getData();
	}

	@SuppressWarnings("unchecked")
	@Test
	void initFillsTheEditorFromTheScriptsAndParams() throws Exception {
		FormView view = run("--param", "env=api_script", "--param", "script=return 1;", "--param",
				"context_variables=[\"a.b\",\"1x\"]", "--param", "dynamic_tips=[{\"title\":\"v // var\",\"text\":\"v\"}]");
		Map<String, Object> data = editor(view);
		Map<String, Object> keys = (Map<String, Object>) data.get("keywords");
		assertEquals("keyword", ((Map<String, Object>) keys.get("return")).get("type"));
		// Context variables become "def" keywords; "1x", which starts with a digit, is not added.
		assertEquals("def", ((Map<String, Object>) keys.get("a.b")).get("type"));
		assertFalse(keys.containsKey("1x"));
		Map<String, Object> all = (Map<String, Object>) data.get("all_keys");
		assertTrue(all.containsKey("JSON") && all.containsKey("return"));
		List<Map<String, Object>> tips = (List<Map<String, Object>>) data.get("tips");
		// Tip order in api_script: index 0 is the context tip $request, index 2 the dynamic tip,
		// and index 3 the first global tip JSON.stringify().
		assertEquals("$request", tips.get(0).get("text"));
		assertEquals("v", tips.get(2).get("text"));
		assertEquals("JSON.stringify()", tips.get(3).get("text"));
		assertEquals(true, data.get("editable"));
		assertEquals("return 1;", data.get("script"));
		assertEquals("api_script", view.getPageCache().get("env"));
		// In editable mode no "srcriptpane" control entry is written at all; the id is matched as
		// the plugin spells it.
		assertTrue(Journal.texts("control").stream().noneMatch(t -> t.startsWith("srcriptpane")));

		// read-only: by view, by bill status, or not editable; the default environment has no context tips
		for (String p : new String[] { "view=true", "billStatus=VIEW", "editable=false" }) {
			// Each read-only parameter is tried alone in a fresh run with the default environment.
			data = editor(run("--param", p));
			assertEquals(false, data.get("editable"));
			// The default environment adds no context tips, so the global JSON.stringify() tip
			// comes first.
			assertEquals("JSON.stringify()", ((List<Map<String, Object>>) data.get("tips")).get(0).get("text"));
			assertEquals("srcriptpane: right panel hidden=true", Journal.last("control"));
		}
	}

	@Test
	void fetchScriptAsksTheEditorAndShowsWhatItReturns() throws Exception {
		// The script holds a non-ASCII character, so the check also covers UTF-8 decoding of the
		// Base64 text.
		String encoded = Base64.getEncoder().encodeToString("var 名 = 1;".getBytes(StandardCharsets.UTF_8));
		// The operation only sends the get_script_data command to the editor control, and the
		// script arrives in a later event.
		FormView view = run("op:get_script_data");
		assertEquals("get_script_data", editor(view).get("cmd"));
		// A separate run delivers the editor's return_script_data event with the encoded script,
		// and the decoded text is shown as a message.
		run("custom:editor=return_script_data:" + encoded);
		assertEquals("脚本 | var 名 = 1;", Journal.last("message"));
	}

	@Test
	void readResourceEvaluatesClassPathScripts() {
		// The three-argument form with api_script yields two tips for this context file.
		List<Map<String, Object>> tips = AbstractScriptEditorFormPlugin.readResource("iscb/script/isc/context.js",
				Collections.emptyList(), "api_script");
		assertEquals(2, tips.size());
		// Without an environment the same file gives back an empty list.
		assertTrue(AbstractScriptEditorFormPlugin.readResource("iscb/script/isc/context.js", List.of()).isEmpty());
		// A resource that does not exist returns the default value given.
		assertEquals("init", AbstractScriptEditorFormPlugin.readResource("iscb/script/none.js", "init"));
		// A path with ".." is refused with IscBizException.
		assertThrows(IscBizException.class, () -> AbstractScriptEditorFormPlugin.readResource("../iscb/script/global/keys.js", "x"));
	}
}
