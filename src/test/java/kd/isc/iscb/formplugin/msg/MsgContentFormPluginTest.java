/*
 * Checks the older content dialog: its combo of execution fields ends with the trigger's name and
 * number, picks append {field} to the seeded content, confirm returns customSubject, cancel
 * returns nothing, and both close isc_msg_context.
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

class MsgContentFormPluginTest {
	@Test
	void offersTheExecutionFieldsAndInsertsThem() throws Exception {
		// The value param seeds the content, and each pick is appended in the order set.
		FormView view = MsgData.play("MsgContentFormPlugin", "--param", "value=执行");
		String items = ((ComboEdit) view.getControl("insertfield")).getComboItems().stream().map(ComboItem::getValue)
				.collect(Collectors.joining(","));
		assertTrue(items.startsWith("number,start_time,state,data_copy.name,data_copy.number,"), items);
		assertTrue(items.endsWith("data_copy_trigger.name,data_copy_trigger.number"), items);
		assertEquals("执行", value(view, "content"));
		act(view, "set:insertfield=data_copy.name", "set:insertfield=number", "click:confirm");
		assertEquals("{customSubject=执行{data_copy.name}{number}}", String.valueOf(view.getReturnData()));
		assertTrue(Journal.texts("close").contains("isc_msg_context"));

		// Cancel with no seed returns null and leaves FROM unset in the page cache.
		view = act(MsgData.play("MsgContentFormPlugin"), "click:cancel");
		assertNull(view.getReturnData());
		assertNull(view.getPageCache().get("FROM"));
		assertTrue(Journal.texts("close").contains("isc_msg_context"));
	}
}
