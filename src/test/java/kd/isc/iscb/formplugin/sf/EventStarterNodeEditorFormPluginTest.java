/*
 * Drives the event-starter node editor with scripted user actions and checks its combo items,
 * picked selector fields, auto fill and returned data. Each test starts from `starter`, which
 * supplies a title, schema 21, the audit event and one selector row holding number, and then runs
 * its own actions.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class EventStarterNodeEditorFormPluginTest {
	/**
	 * with puts the default params first and the caller's actions after them. Schema 21 is the one
	 * the expected items list as obj1, and bill_events is given comma-wrapped as ,audit,.
	 */
	private static FormView starter(String... args) throws Exception {
		return edit("EventStarterNodeEditorFormPlugin", with(new String[] { "--param", "title=事件",
				"--param", "data_schema=21", "--param", "bill_events=,audit,", "--param", "selector_entry=[{\"field\":\"number\"}]" }, args));
	}

	@Test
	void initAndObjectChangeFillTheCombos() throws Exception {
		FormView view = starter();
		// Schema choices, variables and the events of schema 21 are joined into one string, so a
		// failure shows the whole state of the three combos at once.
		assertEquals("21=订单(obj1),22=订单表(obj2);src=源单(src),tar=目标表(tar);audit=审核(audit),save=保存(save)", items(view, "data_schema")
				+ ";" + items(view, "variables_value") + ";" + items(view, "bill_events"));
		Host.act(view, "set:data_schema=22");
		// After switching to schema 22 the chosen events are cleared and the events combo has no
		// items, so the string is null followed by an empty list.
		assertEquals("null,", value(view, "bill_events") + "," + items(view, "bill_events"));
		// Reopened with released_id set, each combo holds only the stored schema or variable
		// instead of every choice.
		view = play("EventStarterNodeEditorFormPlugin", "--param", "released_id=9", "--param", "data_schema=21", "--param",
				"variables_value=src", "--param", "bill_events=audit", "op:returndata");
		assertEquals("21=订单(obj1);src=源单(src)", items(view, "data_schema") + ";" + items(view, "variables_value"));
	}

	@Test
	void fieldsArePickedOrFilledFromTheObject() throws Exception {
		// Picking number for row 0, where it already is, gives the already-exists tip. The second
		// pick adds amount as a new row.
		FormView view = starter("dblcell:selector_entry=field,0", "close:get_property=[{\"$row\":0,\"full_number\":\"number\"}]",
				"close:get_property=[{\"$row\":0,\"full_number\":\"number\"},{\"full_number\":\"amount\",\"data_type\":\"DECIMAL\"}]");
		assertEquals("number：已存在！", Journal.last("tip"));
		assertEquals("number,amount", column(view, "selector_entry", "field"));
		// Once auto fill is confirmed, the column is rebuilt from the object's fields, including
		// the nested lines.qty.
		Host.act(view, "op:auto_fill");
		Host.act(view, "confirm:auto_fill=Yes");
		assertEquals("id,number,amount,lines.qty", column(view, "selector_entry", "field"));
		// With no schema, picking a cell and auto fill each give a tip, and viewing the metadata
		// gives a message.
		edit("EventStarterNodeEditorFormPlugin", "dblcell:selector_entry=field,0", "op:auto_fill", "confirm:auto_fill=Yes", "click:view_meta");
		assertEquals("[请先选择集成对象, 请先选择源集成对象!]", Journal.texts("tip").toString());
		assertEquals("请选择源集成对象！", Journal.last("message"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void confirmChecksTheEvents() throws Exception {
		// close is not an event of the object, so confirming only gives a tip. After switching to
		// save, the result keeps the comma-wrapped events.
		FormView view = starter("set:bill_events=,close,", "op:returndata");
		assertEquals("集成对象(bd_order)没有事件：close。", Journal.last("tip"));
		Host.act(view, "set:bill_events=,save,");
		Host.act(view, "op:returndata");
		assertEquals("事件,21,,save,,number", returned(view).get("title") + "," + returned(view).get("data_schema") + ","
				+ returned(view).get("bill_events") + "," + ((java.util.List<java.util.Map<?, ?>>) returned(view).get("selector_entry")).get(0).get("field"));
	}
}
