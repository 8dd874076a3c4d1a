/*
 * Checks the message-starter editor: choosing a subscriber and a variable, viewing each one's
 * record, and the result that OK returns.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class MessageStarterNodeEditorPluginTest {
	@Test
	void subscriberAndVariableAreChosenViewedAndReturned() throws Exception {
		// Viewing the variable before one is chosen gives a tip. Once src is chosen, the variable
		// opens schema 21 and the subscriber opens record 81.
		FormView view = edit("MessageStarterNodeEditorPlugin", "--param", "title=消息", "--param", "mq_subscriber=sub1",
				"click:view_var", "set:variables_value=src", "click:view_var", "click:view_subscriber", "op:btnok");
		assertEquals("sub1=订单订阅(sub1);src=订单(src),tar=订单表(tar)", items(view, "mq_subscriber") + ";" + items(view, "variables_value"));
		assertEquals("请先选择赋值变量！", Journal.last("tip"));
		assertEquals("[isc_metadata_schema pk=21, isc_mq_subscriber pk=81]", Journal.texts("open").toString());
		assertEquals("消息,sub1,src", returned(view).get("title") + "," + returned(view).get("mq_subscriber") + ","
				+ returned(view).get("variables_value"));
		assertEquals("[isc_sf_message_starter_editor]", Journal.texts("close").toString());
		// Released with editable false, the variable still shows src, and viewing the subscriber
		// is refused because none is set.
		view = play("MessageStarterNodeEditorPlugin", "--param", "editable=false", "--param", "released_id=9",
				"--param", "variables_value=src", "click:view_subscriber", "op:btnok");
		assertEquals("src,请先选择消息订阅主题!,[isc_sf_message_starter_editor]", value(view, "variables_value") + ","
				+ Journal.last("tip") + "," + Journal.texts("close"));
		// With only the flow and subscriber given, OK still returns the subscriber.
		view = play("MessageStarterNodeEditorPlugin", "--param", "flow=1", "--param", "mq_subscriber=sub1", "op:btnok");
		assertEquals("sub1", returned(view).get("mq_subscriber"));
	}
}
