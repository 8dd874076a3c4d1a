/*
 * Checks that the variable list of a process instance shows each variable's name, description,
 * type and input flag, and masks encrypted field values in the value tag.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class FlowVariableListPluginTest {
	@Test
	void showsTheVariablesOfTheProcessMaskingEncryptedFields() throws Exception {
		// Instance 501: amount is shown masked while number keeps its value.
		FormView view = play("FlowVariableListPlugin", "--param", "proc_inst_id=501", "op:refresh");
		assertEquals("src,ids;源单,编号;21,2;true,null", column(view, "entryentity", "var_name") + ";"
				+ column(view, "entryentity", "var_desc") + ";" + column(view, "entryentity", "var_type")
				+ ";" + column(view, "entryentity", "is_input"));
		String tag = view.getModel().getEntryEntity("entryentity").get(0).getString("var_value_tag");
		assertTrue(tag.contains("\"amount\":\"******\"") && tag.contains("\"number\":\"SO-1\""), tag);
		assertEquals("[flow: visible=false, flow: visible=false]", Journal.texts("control").toString());
		// Instance 502's variables exceed the display limit, so a message is opened instead.
		play("FlowVariableListPlugin", "--param", "proc_inst_id=502");
		assertTrue(Journal.last("open").contains("变量数据超过可显示的最大值10485760个字节"));
		// Without an instance id only a tip is given.
		play("FlowVariableListPlugin");
		assertEquals("流程实例ID为空", Journal.last("tip"));
	}
}
