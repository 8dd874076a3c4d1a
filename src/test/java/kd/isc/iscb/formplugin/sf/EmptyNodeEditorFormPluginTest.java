/*
 * Tests the empty node editor: confirm without a title raises a tip, and with a title it returns
 * the id and the edited title and closes the form.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class EmptyNodeEditorFormPluginTest {
	@Test
	void confirmNeedsATitle() throws Exception {
		FormView view = play("EmptyNodeEditorFormPlugin", "--param", "id=3", "click:btnok");
		assertEquals("请填写标题。", Journal.last("tip"));
		view = play("EmptyNodeEditorFormPlugin", "--param", "id=3", "--param", "title=空", "set:title=等待", "click:btnok");
		assertEquals("{id=3, title=等待}", view.getReturnData().toString());
		assertEquals("[isc_sf_empty_editor]", Journal.texts("close").toString());
	}
}
