/*
 * Drives the person-content message form with scripted actions and checks what it returns and
 * which tips it raises. A name,mobile list passed as a parameter comes back unchanged under
 * msgpersoncontent on confirm. With no parameter, confirm returns an empty value and cancel
 * returns nothing. The second test reuses one view for every bad input and reads the latest tip
 * after each confirm.
 */
package kd.isc.iscb.formplugin.msg;

import static kd.isc.iscb.formplugin.msg.MsgData.act;
import static kd.isc.iscb.formplugin.msg.MsgData.last;
import static kd.isc.iscb.formplugin.msg.MsgData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class MsgPersonContentFormPluginTest {
	@Test
	void returnsTheGivenPersonsAndPhones() throws Exception {
		FormView view = MsgData.play("MsgPersonContentFormPlugin", "--param", "value=王五,13912345678;赵六,19912345678");
		assertEquals("王五,13912345678;赵六,19912345678", value(view, "content"));
		act(view, "click:confirm");
		assertEquals("{msgpersoncontent=王五,13912345678;赵六,19912345678}", String.valueOf(view.getReturnData()));
		assertTrue(Journal.texts("close").contains("isc_msg_personcellinfo"));

		view = act(MsgData.play("MsgPersonContentFormPlugin"), "click:confirm");
		assertEquals("{msgpersoncontent=}", String.valueOf(view.getReturnData()));
		view = act(MsgData.play("MsgPersonContentFormPlugin"), "click:cancel");
		assertNull(view.getReturnData());
		assertTrue(Journal.texts("close").contains("isc_msg_personcellinfo"));
	}

	@Test
	void refusesWhatIsNotNameCommaMobile() throws Exception {
		FormView view = MsgData.play("MsgPersonContentFormPlugin");
		// Each pair is an input and its exact tip. The first is too long: 8 copies of the
		// 14-character item give 112 characters, over 100. The others are a full-width comma, a
		// trailing name with no mobile, an extra comma, a ten-digit mobile, and two mobiles whose
		// prefixes the form refuses.
		String[][] cases = { { "a,13912345678;".repeat(8), "填写内容长度超过100." }, { "王五，13912345678", "填写内容包括中文符号." },
				{ "王五,13912345678;赵六", "填写的内容的格式不正确，错误内容：赵六" }, { "王五,139,12345678", "填写的内容的格式不正确，错误内容：王五,139,12345678" },
				{ "王五,1391234567", "手机号应为11位数.1391234567" }, { "王五,12912345678", "填写的手机号不合法.12912345678" },
				{ "王五,19712345678", "填写的手机号不合法.19712345678" } };
		for (String[] c : cases) {
			act(view, "set:content=" + c[0], "click:confirm");
			assertEquals(c[1], last("tip"));
		}
		// No case got past the checks, so the view still holds no return data.
		assertNull(view.getReturnData());
	}
}
