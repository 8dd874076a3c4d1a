/*
 * Tests the error link editor, whose editor control exchanges the condition script. Choosing an
 * error type presets the script, and a script sent back through return_script_data acts as
 * confirm. Confirm needs a title and returns title, condition and error type. ANY_ERROR with a
 * custom script returns a null type, and editable false disables the title and the editor.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class ErrorLinkEditorFormPluginTest {
	/**
	 * Builds the action that hands a script back to the editor, Base64-encoding its UTF-8 bytes.
	 */
	private static String back(String script) {
		return "custom:editor=return_script_data:" + Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void presetTypeAndConfirm() throws Exception {
		FormView view = edit("ErrorLinkEditorFormPlugin", "--param", "condition=false", "set:error_type=REQUEST_SEND_ERROR");
		CustomControl editor = view.getControl("editor");
		assertEquals("$error.code == \"REQUEST_SEND_ERROR@CommonError\"", editor.getData().get("script"));
		Host.act(view, back("$error.code == \"REQUEST_SEND_ERROR@CommonError\""));
		// The script comes back while the title is still empty, so it is refused with a tip.
		assertEquals("请填写标题", Journal.last("tip"));
		Host.act(view, "set:title=重发");
		Host.act(view, back("$error.code == \"REQUEST_SEND_ERROR@CommonError\""));
		assertEquals("重发,REQUEST_SEND_ERROR", returned(view).get("title") + "," + returned(view).get("error_type"));
		view = edit("ErrorLinkEditorFormPlugin", "--param", "title=其他", "--param", "error_type=ANY_ERROR", back("$error.type == 'X'"));
		assertEquals("$error.type == 'X',null", returned(view).get("condition") + "," + returned(view).get("error_type"));
		play("ErrorLinkEditorFormPlugin", "--param", "editable=false");
		assertEquals("[title: enabled=false, editor: enabled=false]", Journal.texts("control").subList(0, 2).toString());
	}
}
