/*
 * Drives the service flow notice bill (isc_flow_notification): the notice methods offered for each
 * target system, the flow-based variable selector and the recipient pickers, title and content
 * taken from the flow's properties, and the rule that a notice must be disabled before saving or
 * modifying. Each test opens a new or stored bill through bill and checks field values or Journal
 * entries.
 */
package kd.isc.iscb.formplugin.msg;

import static kd.isc.iscb.formplugin.msg.MsgData.act;
import static kd.isc.iscb.formplugin.msg.MsgData.last;
import static kd.isc.iscb.formplugin.msg.MsgData.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class FlowMessageFormPluginTest {
	private static FormView bill(String pk, String... actions) throws Exception {
		// A null pk gives a new notice; otherwise the stored one opens, and the actions are then
		// played on it.
		return act(pk == null ? MsgData.play("FlowMessageFormPlugin", "--entity", "isc_flow_notification")
				: MsgData.play("FlowMessageFormPlugin", "--entity", "isc_flow_notification", "--pk", pk), actions);
	}

	@Test
	void targetSystemGivesTheNoticeMethods() throws Exception {
		FormView view = bill(null);
		// On open, the first two control entries fill the single COSMIC system and its three
		// methods, and the first of each becomes the default. The non-ERP recipient field starts
		// hidden.
		assertEquals("[target_system: items=[COSMIC=苍穹], notice_method: items=[system_message=系统消息, email=邮件, sms=短信]]",
				Journal.texts("control").subList(0, 2).toString());
		assertEquals("COSMIC", value(view, "target_system"));
		assertEquals("system_message", value(view, "notice_method"));
		assertTrue(Journal.texts("control").contains("recipient_noterp: visible=false"));
		// WX gets an empty method list, while lowercase cosmic gets the full list again, so the
		// system is matched regardless of case.
		act(view, "set:target_system=WX");
		assertEquals("notice_method: items=[]", last("control"));
		act(view, "set:target_system=cosmic");
		assertEquals("notice_method: items=[system_message=系统消息, email=邮件, sms=短信]", last("control"));
		// a stored notice keeps its method
		assertEquals("email", value(bill("71"), "notice_method"));
	}

	@Test
	void picksRecipientsAndTheirVariables() throws Exception {
		// Variable fields need a flow first. With flow 81, the non-ERP selector opens with multi
		// "1"; a list return is joined with ";" after each, and a single map for the ERP field is
		// stored without a separator.
		FormView view = bill(null, "click:recipientvar_erp");
		assertEquals("请先选择服务流程。", last("tip"));
		act(view, "set:flow=81", "click:recipientvar_noterp");
		assertEquals("isc_sf_var_selector \"选择属性\" {\"flow_id\":81,\"key\":\"recipientvar_noterp\",\"multi\":\"1\"} callback=recipientvar_noterp",
				last("open"));
		act(view, "close:recipientvar_noterp=[{\"key\":\"recipientvar_noterp\",\"full_number\":\"a\"},{\"key\":\"recipientvar_noterp\",\"full_number\":\"b\"}]");
		assertEquals("a;b;", value(view, "recipientvar_noterp"));
		act(view, "click:recipientvar_erp", "close:recipientvar_erp_select={\"key\":\"recipientvar_erp\",\"full_number\":\"$.owner\"}");
		assertEquals("$.owner", value(view, "recipientvar_erp"));

		// The picker preselects the id inside "张三(1001)". The returned phone loses its tab when
		// stored.
		act(view, "set:recipient=张三(1001)", "click:recipient");
		assertArrayEquals(new Object[] { "1001" }, ((ListShowParameter) Host.shown(view, "person_select")).getSelectedRows());
		act(view, "close:person_select=[1002]", "click:recipient_noterp", "close:personphone_select={\"person_phone\":\"王五,\\t13912345678;\"}");
		assertEquals("李四(1002)", value(view, "recipient"));
		assertEquals("王五,13912345678;", value(view, "recipient_noterp"));
	}

	@Test
	void titleAndContentComeFromTheFlowProperties() throws Exception {
		// The title picker gets the current title and the flow's seven properties. The returned
		// content becomes the title or content as is.
		FormView view = bill(null, "set:title=旧标题", "click:title");
		assertEquals("旧标题", Host.shown(view, "title_callback").getCustomParam("value"));
		Map<String, Object> props = Host.shown(view, "title_callback").getCustomParam("properties");
		assertEquals("服务流程名称", props.get("flow_name"));
		assertEquals(7, props.size());
		act(view, "close:title_callback={\"content\":\"{flow_name}失败\"}", "click:content", "close:content_callback={\"content\":\"{error_message}\"}");
		assertEquals("{flow_name}失败", value(view, "title"));
		assertEquals("{error_message}", value(view, "content"));
	}

	@Test
	void savesAndEditsOnlyWhenDisabled() throws Exception {
		// Stored notice 71 is enabled, so save and modify each ask to disable under the same
		// confirm key with different text. The status only becomes EDIT after Yes, and the later
		// save carries the new title.
		FormView view = bill("71", "op:save");
		assertEquals("[disable_callback] 禁用后才能保存，是否禁用？", last("confirm"));
		assertTrue(Journal.texts("saved").isEmpty());
		view.getFormShowParameter().setStatus(OperationStatus.VIEW);
		act(view, "op:modify");
		assertEquals("[disable_callback] 禁用后才能修改，是否禁用？", last("confirm"));
		assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
		act(view, "confirm:disable_callback=Yes");
		assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
		act(view, "set:title=告警", "op:save");
		assertTrue(last("saved").matches("isc_flow_notification#71 .*title=告警.*"), last("saved"));

		// Notice 72 needs no confirm to modify or save.
		bill("72", "op:modify", "op:save");
		assertNull(last("confirm"));
		assertTrue(last("saved").startsWith("isc_flow_notification#72 "));
	}
}
