/*
 * Lets a user configure an event-waiting node in a service flow, extending the event-starter
 * editor with a filter table of column/value pairs. Saved parameters are loaded into the
 * "filter_entry" grid during initialisation and flattened back into the parameter map when saved.
 * Double-clicking a filter column opens a metadata property picker, and clicking the value field
 * opens a variable picker. Each picker reports back through closedCallBack, which routes the
 * result by action id.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class EventWaitingNodeEditorFormPlugin extends EventStarterNodeEditorFormPlugin {

	@Override
	protected void initOthers(Map<String, Object> params) {
		super.initOthers(params);
		setFilterEntry(params);
	}

	/**
	 * Replaces any existing grid rows with the saved list; a missing list leaves the grid as it
	 * is.
	 */
	private void setFilterEntry(Map<String, Object> params) {
		List<Map<String, Object>> flatData = (List<Map<String, Object>>) params.get("filter_entry");
		if (flatData != null) {
			DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("filter_entry");
			entries.clear();
			for (Map<String, Object> data : flatData) {
				DynamicObject object = entries.addNew();
				object.set("filter_column", data.get("filter_column"));
				// Every rebuilt row gets "=" as its operator, because only the column and value
				// are kept when saving.
				object.set("filter_compare", "=");
				object.set("filter_value", data.get("filter_value"));
			}
		}
	}

	@Override
	protected void addOtherParams(Map<String, Object> params) {
		super.addOtherParams(params);
		addFilterEntry(params);
	}

	/**
	 * Rejects an empty filter table, so a waiting node always has at least one condition.
	 */
	private void addFilterEntry(Map<String, Object> params) {
		DynamicObjectCollection selectors = getModel().getDataEntity(true).getDynamicObjectCollection("filter_entry");
		List<Map<String, Object>> flatData = new ArrayList<>(selectors.size());
		if (selectors.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("过滤条件不能为空", "EventWaitingNodeEditorFormPlugin_0",
					"isc-iscb-platform-formplugin"));
		}
		for (DynamicObject selector : selectors) {
			Map<String, Object> data = new HashMap<>();
			data.put("filter_column", selector.get("filter_column"));
			data.put("filter_value", selector.get("filter_value"));
			flatData.add(data);
		}
		params.put("filter_entry", flatData);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid filterEntries = getView().getControl("filter_entry");
		filterEntries.addCellClickListener(this);
		// The value field's click opens the variable selector in click().
		addClickListeners("filter_value");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control)src).getKey();
		if("filter_value".equals(key)) {
			Map<String, Object> param = new HashMap<>();
			// The selector receives the flow id passed to this form, so it can offer that flow's
			// variables.
			param.put("flow_id", getView().getFormShowParameter().getCustomParam("flow"));
			param.put("key", "filter_value");
			FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择变量", "EventWaitingNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin"),
					param, "filter_value");
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		// Both pickers depend on the chosen integration object, so nothing opens until
		// "data_schema" is non-zero.
		long metaId = getModel().getDataEntity().getLong("data_schema");
		if(metaId == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择集成对象", "EventWaitingNodeEditorFormPlugin_2", "isc-iscb-platform-formplugin"),
					1500);
			return;
		}
		String fieldKey = evt.getFieldKey();
		if ("field".equals(fieldKey)) {
			openPropertyWin(evt, metaId, fieldKey);
		} else if ("filter_column".equals(fieldKey)) {
			Map<String, Object> param = new HashMap<>(2);
			param.put("id", metaId);
			// The row index goes with the request so that closedCallBack can read "$row" from the
			// returned map and fill the right row.
			param.put("$row", evt.getRow());
			FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "EventWaitingNodeEditorFormPlugin_3",
					"isc-iscb-platform-formplugin"), param, fieldKey);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if("filter_value".equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(getModel(), evt);
		}else if("filter_column".equals(action)) {
			Map<String, Object> map = (Map<String, Object>) evt.getReturnData();
			// A null result means the picker closed without a choice, so the row is left
			// unchanged.
			if(map == null) {
				return;
			}
			int index = D.i(map.get("$row"));
			String field = D.s(map.get("number"));
			DynamicObject entry = getModel().getEntryRowEntity("filter_entry", index);
			// Only the property's "number" is stored as the filter column.
			entry.set("filter_column", field);
			getView().updateView("filter_entry");
		}
	}
}
