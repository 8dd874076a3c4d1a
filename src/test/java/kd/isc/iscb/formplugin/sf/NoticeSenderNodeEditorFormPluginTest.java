package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static kd.isc.iscb.formplugin.sf.SfData.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class NoticeSenderNodeEditorFormPluginTest {
	private static FormView open(String... actions) throws Exception {
		String[] args = new String[actions.length + 8];
		System.arraycopy(new String[] { "--param", "flow=100", "--param", "target_system=COSMIC", "--param", "notice_method=email",
				"--param", "recipient=张三(1001)" }, 0, args, 0, 8);
		System.arraycopy(actions, 0, args, 8, actions.length);
		return play("sf.NoticeSenderNodeEditorFormPlugin", args);
	}

	@Test
	void offersTheWaysOfTheTargetSystem() throws Exception {
		FormView view = open("set:target_system=OTHER");
		assertEquals(List.of("target_system: items=[COSMIC=苍穹]", "notice_method: items=[system_message=系统消息, email=邮件, sms=短信]",
				"notice_method: items=[system_message=系统消息, email=邮件, sms=短信]", "notice_method: items=[]"), Journal.texts("control"));
		assertEquals("email", value(view, "notice_method"));
		play("sf.NoticeSenderNodeEditorFormPlugin", "--param", "editable=false");
		assertEquals("VIEW", Journal.last("status"));
	}

	@Test
	void picksTheRecipients() throws Exception {
		FormView view = open("click:recipient");
		ListShowParameter users = (ListShowParameter) Host.shown(view).get(0);
		assertEquals("bos_user true", users.getBillFormId() + " " + users.isMultiSelect());
		assertArrayEquals(new Object[] { "1001" }, users.getSelectedRows());
		Host.act(view, "close:recipient_select=[1001,1002]");
		assertEquals("张三(1001),李四(1002)", value(view, "recipient"));
		Host.act(view, "click:recipient");
		assertArrayEquals(new Object[] { "1001", "1002" }, ((ListShowParameter) Host.shown(view).get(1)).getSelectedRows());

		Host.act(view, "set:recipient_noterp=王五(138);赵六(139);");
		Host.act(view, "click:recipient_noterp");
		assertEquals("isc_msg_phonenumber {\"value\":\"王五,138;赵六,139;\"} callback=personphone_select", Journal.last("open"));
		Host.act(view, "close:personphone_select={\"person_phone\":\"王五,136;\"}");
		assertEquals("王五(136);", value(view, "recipient_noterp"));

		Host.act(view, "click:recipientvar_noterp");
		assertEquals("isc_sf_var_selector \"选择属性\" {\"flow_id\":100,\"key\":\"recipientvar_noterp\",\"multi\":\"1\"} callback=set_notice_var_noterp",
				Journal.last("open"));
		Host.act(view, "close:set_notice_var_noterp={\"key\":\"recipientvar_noterp\",\"full_number\":\"$order.phone\"}");
		Host.act(view, "click:recipientvar_erp");
		Host.act(view, "close:set_notice_var_erp=[{\"key\":\"recipientvar_erp\",\"full_number\":\"$a\"},{\"key\":\"recipientvar_erp\",\"full_number\":\"$b\"}]");
		assertEquals("$order.phone $a;$b;", value(view, "recipientvar_noterp") + " " + value(view, "recipientvar_erp"));
	}

	@Test
	void confirmsWithARecipient() throws Exception {
		play("sf.NoticeSenderNodeEditorFormPlugin", "--param", "target_system=COSMIC", "op:btnok");
		assertEquals("消息接收人不能为空。", Journal.last("tip"));
		assertEquals(null, Journal.last("return"));
		open("set:msg_title=到货", "op:btnok");
		assertTrue(Journal.last("return").contains("target_system=COSMIC, notice_method=email, recipient=张三(1001), title=null, "
				+ "recipient_noterp=null, recipientvar_erp=null, recipientvar_noterp=null, msg_title=到货"), Journal.last("return"));
	}
}
