/*
 * Drives the database link notice bill (isc_link_notification): a title taken from the chosen
 * link, the recipient and content pickers, enable and disable, the rule that stored state must be
 * disabled before saving or modifying, and guide mode where the parent form receives the saved
 * notice's id. Views come from play, then actions are played on them; results are read from the
 * model, the Store or the Journal.
 */
package kd.isc.iscb.formplugin.msg;

import static kd.isc.iscb.formplugin.msg.MsgData.act;
import static kd.isc.iscb.formplugin.msg.MsgData.last;
import static kd.isc.iscb.formplugin.msg.MsgData.stored;
import static kd.isc.iscb.formplugin.msg.MsgData.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.except.IscBizException;

class DblinkMessageFormPluginTest {
	private static FormView bill(String pk, String... actions) throws Exception {
		// A null pk opens a new notice; otherwise the stored one opens, and the actions are then
		// played in order.
		return act(pk == null ? MsgData.play("DblinkMessageFormPlugin", "--entity", "isc_link_notification")
				: MsgData.play("DblinkMessageFormPlugin", "--entity", "isc_link_notification", "--pk", pk), actions);
	}

	@Test
	void theLinkGivesTheTitle() throws Exception {
		// The link param fills dblink with pk 12 and the title from that link, and locks the
		// field. Setting link 11 recomputes the title, and null clears it.
		FormView view = MsgData.play("DblinkMessageFormPlugin", "--entity", "isc_link_notification", "--param", "link=12");
		assertEquals(12L, ((DynamicObject) value(view, "dblink")).getPkValue());
		assertEquals("CRM库连接异常", value(view, "msg_title"));
		assertTrue(Journal.texts("control").contains("dblink: enabled=false"));
		act(view, "set:dblink=11");
		assertEquals("ERP库连接异常", value(view, "msg_title"));
		act(view, "set:dblink=null");
		assertNull(value(view, "msg_title"));
	}

	@Test
	void picksRecipientsAndContent() throws Exception {
		FormView view = bill("22", "click:person");
		// The person picker preselects 1002. Closing with [1001] replaces the recipients, and the
		// outside picker then gets the current text as name(phone);.
		assertArrayEquals(new Object[] { "1002" }, ((ListShowParameter) Host.shown(view, "person_select")).getSelectedRows());
		act(view, "close:person_select=[1001]", "click:outsideperson");
		assertEquals("张三(1001)", value(view, "person"));
		assertEquals("王五(13912345678);", Host.shown(view, "personphone_select").getCustomParam("value"));
		// The returned phones lose their space and newline when stored. The content picker gets
		// the link's seven field names and the entity name isc_database_link.
		act(view, "close:personphone_select={\"person_phone\":\"王五, 13912345678;\\n\"}", "click:msg_content");
		assertEquals("王五,13912345678;", value(view, "outsideperson"));
		Map<String, Object> props = Host.shown(view, "msgcontent_select").getCustomParam("properties");
		assertEquals(7, props.size());
		assertEquals("连接名称", props.get("name"));
		assertEquals("完整错误堆栈", props.get("error_info"));
		assertEquals("错误消息", props.get("error_message"));
		assertEquals("isc_database_link", Host.shown(view, "msgcontent_select").getCustomParam("entityName"));
		// The chosen template is stored as returned, placeholders included.
		act(view, "close:msgcontent_select={\"content\":\"{name}异常：{error_message}\"}");
		assertEquals("{name}异常：{error_message}", value(view, "msg_content"));
	}

	@Test
	void enablesAndDisablesTheNotice() throws Exception {
		// Enable is refused with IscBizException both before any save and after a save that has no
		// link.
		FormView view = bill(null);
		assertThrows(IscBizException.class, () -> act(view, "op:enable"));
		act(view, "op:save");
		assertThrows(IscBizException.class, () -> act(view, "op:enable"));
		// the refused enable still set the state: the save asks to disable first
		act(view, "set:dblink=11", "op:save", "confirm:modify=Yes", "op:save", "op:enable");
		// The id comes from the model after the save, and the stored state reads "1" after enable
		// and "0" after disable.
		long id = (Long) value(view, "id");
		assertEquals("1", stored("isc_link_notification", id, "state"));
		act(view, "op:disable");
		assertEquals("0", stored("isc_link_notification", id, "state"));
	}

	@Test
	void editsOnlyWhenDisabled() throws Exception {
		// Saving enabled notice 21 only asks to disable it and saves nothing.
		FormView view = bill("21", "op:save");
		assertEquals("[modify] 连接通知禁用后才能保存，是否禁用？", last("confirm"));
		assertTrue(Journal.texts("saved").isEmpty());
		// The view is forced into VIEW. Modify keeps it there until the confirm is answered: No
		// leaves state "1", while Yes sets "0" and switches to EDIT.
		view.getFormShowParameter().setStatus(OperationStatus.VIEW);
		act(view, "op:modify");
		assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
		act(view, "confirm:modify=No");
		assertEquals("1", stored("isc_link_notification", 21, "state"));
		act(view, "confirm:modify=Yes");
		assertEquals("0", stored("isc_link_notification", 21, "state"));
		assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());

		// Notice 22 modifies and saves with no confirm.
		view = bill("22", "op:modify", "op:save");
		assertNull(last("confirm"));
		assertTrue(last("saved").startsWith("isc_link_notification#22 "));
	}

	@Test
	void guideModeHidesEditAndGivesTheGuideTheNotice() throws Exception {
		// A guide form opens the notice in ADDNEW with is_guide_mode and link 11. baritemap1 is
		// hidden, and saving the child view puts the new notice's id into the guide's page cache
		// as message_id.
		FormView guide = MsgData.play("MsgPersonPhoneFormPlugin");
		BillShowParameter p = new BillShowParameter();
		p.setFormId("isc_link_notification");
		p.setStatus(OperationStatus.ADDNEW);
		p.setCustomParam("is_guide_mode", true);
		p.setCustomParam("link", 11L);
		guide.showForm(p);
		assertTrue(Journal.texts("control").contains("baritemap1: visible=false"));
		act(Host.view(p.getPageId()), "op:save");
		assertEquals(newestId(), guide.getPageCache().get("message_id"));
	}

	private static String newestId() {
		// The highest stored pk is taken as the newest; getAsLong throws NoSuchElementException if
		// there are no rows.
		return String.valueOf(kd.bos.host.Store.rows("isc_link_notification").stream().mapToLong(r -> (Long) r.getPkValue()).max().getAsLong());
	}
}
