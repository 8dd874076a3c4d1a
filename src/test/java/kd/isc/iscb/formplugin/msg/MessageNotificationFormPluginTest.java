/*
 * Drives the integration notice bill (isc_message_notification): numbering, and msg_object rows
 * built from guide params; recipient and content pickers, including the content child form; and
 * the save checks, which come in a fixed order. Each test opens the bill through bill and reads
 * the model, the msg_object rows or Journal entries.
 */
package kd.isc.iscb.formplugin.msg;

import static kd.isc.iscb.formplugin.msg.MsgData.act;
import static kd.isc.iscb.formplugin.msg.MsgData.last;
import static kd.isc.iscb.formplugin.msg.MsgData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class MessageNotificationFormPluginTest {
	private static FormView bill(String... args) throws Exception {
		// The extra args are appended after --entity isc_message_notification.
		return MsgData.play("MessageNotificationFormPlugin", java.util.stream.Stream.concat(
				java.util.stream.Stream.of("--entity", "isc_message_notification"), java.util.Arrays.stream(args)).toArray(String[]::new));
	}

	/**
	 * Renders each msg_object row as trigger:execute.
	 */
	private static List<String> objects(FormView view) {
		return view.getModel().getEntryEntity("msg_object").stream()
				.map((DynamicObject r) -> r.getString("trigger") + ":" + r.getString("execute")).collect(Collectors.toList());
	}

	@Test
	void newNoticeGetsNumberNameAndTheGuidedTriggers() throws Exception {
		// The triggers param adds one row per trigger with execute "F,P", while guide_trigger adds
		// a single row whose execute is null.
		FormView view = bill("--param", "triggers=[41,42]");
		assertTrue(((String) value(view, "number")).matches("PC-ISC-MSG-\\d{21}"));
		assertTrue(((String) value(view, "name")).startsWith("集成通知_"));
		assertEquals("[41:F,P, 42:F,P]", objects(view).toString());
		assertTrue(Journal.texts("control").contains("outsideperson: visible=false"));
		view = bill("--param", "guide_trigger=42");
		assertEquals("[42:null]", objects(view).toString());
	}

	@Test
	void picksRecipientsAndContent() throws Exception {
		FormView view = act(bill(), "click:person", "close:person_select=[1002]", "click:msg_content");
		assertEquals("李四(1002)", value(view, "person"));
		// focus moves the actions to the content child form. Its picks append {state} and then
		// {data_copy_trigger.name}, and confirm writes them into msg_content.
		act(view, "focus:isc_msg_content", "set:insertfield=state", "set:insertfield=data_copy_trigger.name", "click:confirm");
		assertEquals("{state}{data_copy_trigger.name}", value(view, "msg_content"));
		// The space inside the phone number is removed when stored.
		act(view, "click:outsideperson", "close:personphone_select={\"person_phone\":\"王五,1391234 5678;\"}");
		assertEquals("王五,13912345678;", value(view, "outsideperson"));
	}

	@Test
	void saveChecksObjectsAndRecipients() throws Exception {
		// Save checks in this order: no object rows, a row with no trigger, a row with no execute
		// state, then no recipient. Each gives a tip, and nothing is saved until an outside
		// recipient is set.
		FormView view = act(bill(), "op:save");
		assertEquals("消息对象不能为空。", last("tip"));
		view.getModel().createNewEntryRow("msg_object");
		act(view, "op:save");
		assertEquals("消息对象中的启动方案不能为空。", last("tip"));
		act(view, "set:trigger=41", "op:save");
		assertEquals("消息对象中的执行状态不能为空。", last("tip"));
		act(view, "set:execute=F", "op:save");
		assertEquals("消息接收人不能为空。", last("tip"));
		assertTrue(Journal.texts("saved").isEmpty());
		act(view, "set:outsideperson=王五,13912345678;", "op:save");
		assertTrue(last("saved").startsWith("isc_message_notification#"));
	}
}
