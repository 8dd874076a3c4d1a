/*
 * Checks the event-waiting node editor. Filter columns and values come back through picker
 * callbacks, the compare defaults to =, and confirming needs both a schema and at least one filter
 * row.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class EventWaitingNodeEditorFormPluginTest {
	@Test
	void filtersArePickedAndReturned() throws Exception {
		FormView view = edit("EventWaitingNodeEditorFormPlugin", "--param", "data_schema=21", "--param", "bill_events=audit",
				"--param", "filter_entry=[{\"filter_column\":\"number\"}]", "dblcell:filter_entry=filter_column,0",
				"close:filter_column={\"$row\":0,\"number\":\"amount\"}", "click:filter_value",
				"close:filter_value={\"key\":\"filter_value\",\"full_number\":\"src.number\"}", "op:returndata");
		// The column picker gets the row index and schema id, so its answer lands in row 0.
		assertEquals("isc_meta_properties \"选择元数据属性\" {\"$row\":0,\"id\":21} callback=filter_column", Journal.texts("open").get(0));
		assertEquals("=,[{filter_value=src.number, filter_column=amount}]", column(view, "filter_entry", "filter_compare") + ","
				+ returned(view).get("filter_entry"));
		// Without any filter row, confirming is refused.
		edit("EventWaitingNodeEditorFormPlugin", "--param", "data_schema=21", "--param", "bill_events=audit", "op:returndata");
		assertEquals("过滤条件不能为空", Journal.last("tip"));
		// Without a schema, picking a column is refused.
		edit("EventWaitingNodeEditorFormPlugin", "dblcell:filter_entry=filter_column,0");
		assertEquals("请先选择集成对象", Journal.last("tip"));
	}
}
