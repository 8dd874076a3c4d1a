/*
 * Checks the execution-content dialog: its insertfield combo lists the execution fields, each pick
 * appends {field} to the content seeded from the value param, and confirm returns the text as
 * customSubject and closes isc_msg_content while cancel returns nothing.
 */
package kd.isc.iscb.formplugin.msg;

import static kd.isc.iscb.formplugin.msg.MsgData.act;
import static kd.isc.iscb.formplugin.msg.MsgData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class MessageContentPluginTest {
	@Test
	void offersTheExecutionFieldsAndInsertsThem() throws Exception {
		// The page cache numberMapName holds a JSON map from field number to display name.
		FormView view = MsgData.play("MessageContentPlugin", "--param", "value=执行{number}");
		String items = ((ComboEdit) view.getControl("insertfield")).getComboItems().stream().map(ComboItem::getValue)
				.collect(Collectors.joining(","));
		assertTrue(items.startsWith("number,start_time,state,data_copy.name,data_copy.number,"), items);
		assertTrue(items.endsWith("data_copy_trigger.number,error_message,total_time"), items);
		assertTrue(view.getPageCache().get("numberMapName").contains("\"data_copy_trigger.name\":\"data_copy_trigger名称\""));
		assertEquals("执行{number}", value(view, "content"));
		// The two picks append {state} then {error_message} to the seed, in the order set.
		act(view, "set:insertfield=state", "set:insertfield=error_message", "click:confirm");
		assertEquals("{customSubject=执行{number}{state}{error_message}}", String.valueOf(view.getReturnData()));
		assertTrue(Journal.texts("close").contains("isc_msg_content"));
		assertNull(view.getPageCache().get("FROM"));

		// Cancel returns null even after a field was picked.
		view = act(MsgData.play("MessageContentPlugin"), "set:insertfield=total_time", "click:cancel");
		assertNull(view.getReturnData());
		assertTrue(Journal.texts("close").contains("isc_msg_content"));
	}
}
