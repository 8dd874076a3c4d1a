/*
 * Copies a value returned by a closed pop-up into one row of an entry grid. The return data must
 * be a Map holding a $row index and the value. The row's field is set first, and then the grid is
 * refreshed so the change shows.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.util.dt.D;

public class SetFilterUtil {

	private static final String FILTER_ENTRIES = "filter_entries";

	public static void setIscVariable(ClosedCallBackEvent evt, IFormView view) {
		Object data = evt.getReturnData();
		@SuppressWarnings("rawtypes")
		Map map = (Map) data;
		Object rowValue = map.get("$row");
		Object expression = map.get("expression");
		// Both entries must be present, or the grid is left unchanged. The expression goes into
		// filter_value_fixed of filter_entries.
		if (rowValue != null && expression != null) {
			DynamicObject row = view.getModel().getEntryRowEntity(FILTER_ENTRIES, D.i(rowValue));
			row.set("filter_value_fixed", D.s(expression));
			view.updateView(FILTER_ENTRIES);
		}
	}

	public static void setReturnVariable(ClosedCallBackEvent evt, IFormView view, String entries, String key, String rowField) {
		Object data = evt.getReturnData();
		@SuppressWarnings("rawtypes")
		Map map = (Map) data;
		Object rowValue = map.get("$row");
		Object expression = map.get(key);
		// Same flow, but the caller chooses the entry name, the return-map key and the row field.
		if (rowValue != null && expression != null) {
			DynamicObject row = view.getModel().getEntryRowEntity(entries, D.i(rowValue));
			row.set(rowField, D.s(expression));
			view.updateView(entries);
		}
	}

}
