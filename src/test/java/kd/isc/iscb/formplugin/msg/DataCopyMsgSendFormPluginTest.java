/*
 * Drives the data copy notice bill (isc_dc_bill_notify) through its plugin: numbering and
 * visibility on open, the recipient pickers, the variable selector that fills recipient, title and
 * content fields, and save and modify with their checks. Each test opens a new or stored bill
 * through bill, plays actions on the returned view, and reads field values or the last Journal
 * entry of a kind.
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

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class DataCopyMsgSendFormPluginTest {
	private static FormView bill(String pk, String... actions) throws Exception {
		// A null pk opens a new bill; otherwise the stored bill with that pk opens. The actions
		// are then played in order on the view.
		FormView view = pk == null ? MsgData.play("DataCopyMsgSendFormPlugin", "--entity", "isc_dc_bill_notify")
				: MsgData.play("DataCopyMsgSendFormPlugin", "--entity", "isc_dc_bill_notify", "--pk", pk);
		return act(view, actions);
	}

	@Test
	void newBillGetsNumberAndNameAndHidesEmptyParts() throws Exception {
		FormView view = bill(null);
		// The number is the entity name plus 21 digits, and the name is 单据通知 plus a yyyy-MM-dd
		// HH:mm:ss timestamp.
		assertTrue(((String) value(view, "number")).matches("isc_dc_bill_notify_\\d{21}"));
		assertTrue(((String) value(view, "name")).matches("单据通知\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(Journal.texts("control").containsAll(java.util.Arrays.asList("baritemap1: visible=false",
				"outsideperson: visible=false", "outsideperson_var: visible=false")));
		// Stored bill 32 shows the outside-person field but still hides its variable field; the
		// asserts use contains because control entries build up over the test.
		bill("32");
		assertTrue(Journal.texts("control").contains("outsideperson: visible=true"));
		assertTrue(Journal.texts("control").contains("outsideperson_var: visible=false"));
	}

	@Test
	void picksRecipientsInAndOutsideTheSystem() throws Exception {
		FormView view = bill("31", "click:person");
		// The person picker preselects 1001. Closing it with [1002,1001] writes each user as
		// name(id), comma-joined in the order returned.
		assertArrayEquals(new Object[] { "1001" }, ((ListShowParameter) Host.shown(view, "person_select")).getSelectedRows());
		act(view, "close:person_select=[1002,1001]");
		assertEquals("李四(1002),张三(1001)", value(view, "person"));

		view = bill("32", "click:outsideperson");
		// The outside picker gets the stored raw text, and each returned name,phone pair is
		// written back as name(phone); with the semicolon.
		assertEquals("王五,13912345678;", Host.shown(view, "outsideperson_select").getCustomParam("value"));
		act(view, "close:outsideperson_select={\"person_phone\":\"王五,13912345678;赵六,13812345678;\"}");
		assertEquals("王五(13912345678);赵六(13812345678);", value(view, "outsideperson"));
	}

	@Test
	void variablesNeedTheTriggerAndAreAddedToTheFields() throws Exception {
		// A new bill has no trigger, so the variable selector is refused with a tip and does not
		// open.
		bill(null, "click:person_var");
		assertEquals("请先选择启动方案再选择变量值。", last("tip"));

		FormView view = bill("31", "click:outsideperson_var");
		assertEquals("isc_datacopy_var_selector \"选择变量\" {\"trigger\":41,\"key\":\"outsideperson_var\"} callback=outsideperson_var_select",
				last("open"));
		// Rows 0 and 1 of source object 61 come back as a list, and each full number is appended
		// to the field followed by ";".
		act(view, "focus:isc_datacopy_var_selector", "node:key_tree=src@isc_metadata_schema@61", "select:entry_entity=0,1", "op:btnok");
		assertEquals("src.billno;src.customer;", value(view, "outsideperson_var"));

		// Content gets #{schema_number} from row 1 of the scheme node, and the title gets one
		// #{...} for each returned map, in order.
		act(view, "op:var_for_content", "focus:isc_datacopy_var_selector", "node:key_tree=isc_data_copy@node", "row:entry_entity=1", "op:btnok");
		act(view, "op:var_for_title", "close:var_for_title=[{\"full_number\":\"a\"},{\"full_number\":\"b\"}]");
		assertEquals("内容#{schema_number}", value(view, "msg_content"));
		assertEquals("标题#{a}#{b}", value(view, "msg_title"));

		// The 96 t's plus the four characters of #{x} make exactly 100, which is already refused;
		// likewise 996 plus 4 makes 1000, and the content keeps its 996 characters.
		act(view, "set:msg_title=" + "t".repeat(96), "close:var_for_title={\"full_number\":\"x\"}");
		assertEquals("标题已超出最大长度100。", last("tip"));
		act(view, "set:msg_content=" + "c".repeat(996), "close:var_for_content={\"full_number\":\"x\"}");
		assertEquals("内容已超出最大长度1000。", last("tip"));
		assertEquals(996, ((String) value(view, "msg_content")).length());
	}

	@Test
	void savesWithARecipientAndEditsOnlyWhenDisabled() throws Exception {
		// Saving with no recipient gives a tip and journals no saved row.
		bill(null, "op:save");
		assertEquals("消息接收人不能为空。", last("tip"));
		assertTrue(Journal.texts("saved").isEmpty());

		// Modify on stored bill 31 first asks to disable it. Yes hides baritemap1, and save
		// returns to VIEW and shows it again. A second modify asks nothing more, so the confirm
		// count stays at 1.
		FormView view = bill("31", "op:modify");
		assertEquals("[disable_notice] 禁用后才能修改，是否禁用？", last("confirm"));
		act(view, "confirm:disable_notice=Yes");
		assertEquals("baritemap1: visible=false", last("control"));
		act(view, "op:save");
		assertTrue(last("saved").startsWith("isc_dc_bill_notify#31 "));
		assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
		assertEquals("baritemap1: visible=true", last("control"));
		act(view, "op:modify");
		assertEquals(1, Journal.texts("confirm").size());

		// Bill 32 goes into modify with no confirm and hides baritemap1.
		view = bill("32", "op:modify");
		assertNull(last("confirm"));
		assertEquals("baritemap1: visible=false", last("control"));
	}
}
