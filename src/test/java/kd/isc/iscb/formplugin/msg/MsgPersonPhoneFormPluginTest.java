/*
 * Checks the person-phone grid form. A semicolon-separated name,mobile parameter fills one grid
 * row per pair. Confirm returns the original text under person_phone and closes the form, and
 * cancel returns nothing. The fault test expects every bad row to appear in one error text, with
 * rows numbered from 1.
 */
package kd.isc.iscb.formplugin.msg;

import static kd.isc.iscb.formplugin.msg.MsgData.act;
import static kd.isc.iscb.formplugin.msg.MsgData.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class MsgPersonPhoneFormPluginTest {
	@Test
	void listsThePersonsAndReturnsThemChecked() throws Exception {
		FormView view = MsgData.play("MsgPersonPhoneFormPlugin", "--param", "value=王五,13912345678;赵六,13812345678;");
		assertEquals("赵六", view.getModel().getValue("name", 1));
		assertEquals("13812345678", view.getModel().getValue("phone", 1));
		act(view, "click:confirm");
		assertEquals("{person_phone=王五,13912345678;赵六,13812345678;}", String.valueOf(view.getReturnData()));
		assertTrue(Journal.texts("close").contains("isc_msg_phonenumber"));

		view = act(MsgData.play("MsgPersonPhoneFormPlugin"), "click:cancel");
		assertNull(view.getReturnData());
		assertTrue(Journal.texts("close").contains("isc_msg_phonenumber"));
	}

	@Test
	void showsTheFaultsOfEveryRow() throws Exception {
		FormView view = MsgData.play("MsgPersonPhoneFormPlugin", "--param", "value=甲,13912345678;王五,1391234567;赵六,12812345678;钱七,13712345678");
		// Row 0 is selected, so set:name replaces only the first name, and the semicolon in a;b
		// makes that name invalid. Rows 2 and 3 keep their own faults, and row 4 adds no message.
		act(view, "row:entryentity=0", "set:name=a;b", "click:confirm");
		assertEquals("第1行:姓名含有非法字符\n第2行:手机号码长度应为11位\n第3行:手机号不合法\n", last("error"));
		// Clearing the phone of that same first row turns its message into the empty-field one,
		// which still comes first.
		act(view, "set:phone=", "click:confirm");
		assertTrue(last("error").startsWith("第1行:姓名和手机号码都不能为空\n"), last("error"));
		assertNull(view.getReturnData());
	}
}
