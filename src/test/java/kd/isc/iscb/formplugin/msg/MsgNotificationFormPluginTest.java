/*
 * Drives the integration message bill (isc_msg_notification), whose entryentity rows each hold
 * schemes (guide), recipients, outside recipients and content. Entry actions pick a row, then
 * pickers read from and write back to the field of that row. Save checks the sender first and then
 * each row, and the saved text lists each row's fields.
 */
package kd.isc.iscb.formplugin.msg;

import static kd.isc.iscb.formplugin.msg.MsgData.act;
import static kd.isc.iscb.formplugin.msg.MsgData.last;
import static kd.isc.iscb.formplugin.msg.MsgData.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class MsgNotificationFormPluginTest {
	private static FormView bill(String pk, String... actions) throws Exception {
		// A null pk opens a new bill; otherwise the stored one opens, and the actions are then
		// played on it.
		return act(pk == null ? MsgData.play("MsgNotificationFormPlugin", "--entity", "isc_msg_notification")
				: MsgData.play("MsgNotificationFormPlugin", "--entity", "isc_msg_notification", "--pk", pk), actions);
	}

	/**
	 * Reads a field of entryentity at a 0-based row index.
	 */
	private static Object cell(FormView view, String field, int row) {
		return view.getModel().getValue(field, row);
	}

	@Test
	void newNoticeGetsNumberAndName() throws Exception {
		// The number is PC-ISC-MSG- plus 21 digits, and the name begins with 集成消息_.
		FormView view = bill(null);
		assertTrue(((String) value(view, "number")).matches("PC-ISC-MSG-\\d{21}"));
		assertTrue(((String) value(view, "name")).startsWith("集成消息_"));
	}

	@Test
	void eachRowGetsItsRecipientsAndContent() throws Exception {
		// The added row 1 has no recipients, so the picker preselects none. Its result goes only
		// into row 1, and row 0 keeps 张三(1001).
		FormView view = bill("91", "item:addnew_btn", "row:entryentity=1", "click:person");
		assertEquals(0, ((ListShowParameter) Host.shown(view, "isc_msg_notification")).getSelectedRows().length);
		act(view, "close:isc_msg_notification=[1002,1001]");
		assertEquals("李四(1002),张三(1001)", cell(view, "person", 1));
		assertEquals("张三(1001)", cell(view, "person", 0));

		// Back on row 0, the picker preselects 1001 and the content picker gets {state}. The
		// returned content and the phones, with spaces removed, go into row 0, while row 1's
		// content stays null.
		act(view, "row:entryentity=0", "click:person", "click:msgcontent", "click:wbperson");
		assertArrayEquals(new Object[] { "1001" }, ((ListShowParameter) Host.shown(view, "isc_msg_notification")).getSelectedRows());
		assertEquals("{state}", Host.shown(view, "msgcontentRegister").getCustomParam("value"));
		act(view, "close:msgcontentRegister={\"customSubject\":\"{number}失败\"}",
				"close:msgpersoncontent={\"msgpersoncontent\":\"王五,139 1234 5678;\"}");
		assertEquals("{number}失败", cell(view, "msgcontent", 0));
		assertEquals("王五,13912345678;", cell(view, "wbperson", 0));
		assertNull(cell(view, "msgcontent", 1));
	}

	@Test
	void saveChecksSenderAndEachRow() throws Exception {
		// On a new bill the order is: sender, then an empty entry list, then a row without
		// schemes.
		FormView view = bill(null, "op:save");
		assertEquals("集成通知消息发送人为空,请填写。", last("tip"));
		act(view, "set:sendor=1001", "op:save");
		assertEquals("消息接收人信息配置列表为空,不允许保存.", last("tip"));
		act(view, "item:addnew_btn", "op:save");
		assertEquals("启动方案配置信息为空,请配置。", last("tip"));

		// On stored bill 91 an empty content is checked before an empty person, and nothing is
		// saved until both are filled.
		view = bill("91", "set:msgcontent=", "op:save");
		assertEquals("消息接收人消息内容配置信息为空,请配置。", last("tip"));
		act(view, "set:msgcontent={state}", "set:person=", "op:save");
		assertEquals("消息接收人人员配置为空,请选择。", last("tip"));
		assertTrue(Journal.texts("saved").isEmpty());
		act(view, "set:person=李四(1002)", "op:save");
		assertTrue(last("saved").startsWith("isc_msg_notification#91 "));
	}

	@Test
	void rowsSaveWithTheSchemesPicked() throws Exception {
		// Row 0 gets scheme 41 through the F7 and row 1 gets 41 and 42 by set; each row has its
		// own content and person.
		bill(null, "set:sendor=1001", "item:addnew_btn", "f7:guide=41", "set:msgcontent=c", "set:person=张三(1001)", "item:addnew_btn",
				"row:entryentity=1", "set:guide=[41,42]", "set:msgcontent=c", "set:person=李四(1002)", "op:save");
		// The generated ids are removed so the check depends only on the picked schemes, which are
		// stored as fbasedataid entries.
		String saved = last("saved").replaceAll(", id=\\d+", "");
		assertTrue(saved.contains("guide=[{fbasedataid=41}], msgcontent=c, person=张三(1001)}, {guide=[{fbasedataid=41}, {fbasedataid=42}]"), saved);
	}
}
