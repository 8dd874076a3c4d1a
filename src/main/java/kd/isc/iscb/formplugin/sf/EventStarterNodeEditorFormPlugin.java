/*
 * Edits one event-starter node of a service flow in a dialog: the source integration object
 * (`data_schema`), its bill events, a variable and a grid of selected fields. `beforeBindData`
 * builds the combo options and fills the model from the dialog's custom params. In edit mode the
 * options come from the live flow definition. In view mode they come from the released
 * definition's JSON. Field rows are filled either by auto-fill, which runs after a confirm prompt,
 * or by double-clicking a field cell, which opens a property tree whose returned rows are merged
 * in. On a successful `returndata`, the model is flattened back into the same params map and
 * handed to the parent; the page cache's `editable` flag, set at bind time, makes any operation in
 * view mode just close the dialog.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.hub.HubTriggerEventChecker;
import kd.isc.iscb.formplugin.util.DataSchemaUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class EventStarterNodeEditorFormPlugin extends AbstractFormPlugin implements CellClickListener, Const {

	/**
	 * Operation value sent to the property tree form by `openPropertyWin`, under the `OPERATOR`
	 * key.
	 */
	protected static final String BATCH_ADD = "batch_add";
	protected static final String OPERATOR = "operation";
	/**
	 * Key of the field grid, used both in the form model and in the params map exchanged with the
	 * parent.
	 */
	protected static final String SELECTOR_ENTRY = "selector_entry";
	/**
	 * 行号属性常量
	 */
	protected static final String PROPROW = "$row";
	/**
	 * 参数类型属性常量
	 */
	protected static final String PROPTYPE = "$type";
	/**
	 * Display time passed to the tip shown by `cellDoubleClick` when no integration object is
	 * chosen.
	 */
	private static final int TIMEOUT = 5000;
	private static final String VIEW_META = "view_meta";
	/**
	 * Serves as both the operation key and the confirm callback id, so `afterDoOperation` and
	 * `confirmCallBack` can recognise the auto-fill flow.
	 */
	private static final String AUTO_FILL = "auto_fill";
	private static final String NAME = "name";

	/**
	 * Cell clicks on the selector grid are routed here so `cellDoubleClick` fires, and the
	 * view-meta button is routed to `click`.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid selectors = this.getView().getControl(SELECTOR_ENTRY);
		selectors.addCellClickListener(this);
		this.addClickListeners(new String []{VIEW_META});
	}

	/**
	 * The `editable` flag is kept in the page cache because `afterDoOperation` runs on later
	 * requests and reads it there. When params carry neither `editable` nor `released_id`, no data
	 * is loaded and the status is left as it is.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		this.getPageCache().put("editable", D.s(editable));
		if (editable) {
			this.getView().setStatus(OperationStatus.EDIT);
			// Edit mode offers every integration-object resource and variable of the current flow
			// definition.
			DynamicObject flowDefine = BusinessDataServiceHelper.loadSingle(params.get("flow"), "isc_service_flow");
			this.initFormByFlowDef(params, getResComboItems(flowDefine), getVarComboItems(flowDefine));
			this.initOthers(params);
		} else if (params.get("released_id") != null) {
			this.getView().setStatus(OperationStatus.VIEW);
			DynamicObject releaseDefine = BusinessDataServiceHelper.loadSingle(params.get("released_id"), "isc_service_flow_r");
			String defineJson = releaseDefine.getString("define_json_tag");
			// View mode reads the released definition JSON, so each combo holds at most the one
			// item already chosen.
			Map<String, Object> map = (Map<String, Object>) Json.toObject(defineJson);
			this.initFormByFlowDef(params, getResComboItems(params, map), getVarComboItems(params, map));
			this.initOthers(params);
		}
	}

	/**
	 * 其他更新
	 * 
	 * @param params
	 */
	protected void initOthers(Map<String, Object> params) {

	}

	/**
	 * 增加参数
	 * 
	 * @param params
	 */
	protected void addOtherParams(Map<String, Object> params) {

	}

	/**
	 * Looks in the released JSON `variables` list for the entry whose name equals
	 * `variables_value`. It returns that entry as a one-item list, or null when there is no value
	 * or no match.
	 */
	private List<ComboItem> getVarComboItems(Map<String, Object> params, Map<String, Object> map) {
		List<Map<String, Object>> varList = (List<Map<String, Object>>) map.get("variables");
		String varName = D.s(params.get("variables_value"));
		if (varName != null) {
			for (Map<String, Object> var : varList) {
				if (varName.equals(var.get(NAME))) {
					ComboItem item = new ComboItem();
					String varTitle = D.s(var.get("title"));
					item.setCaption(new LocaleString(Util.getVarOrResName(varTitle, varName)));
					item.setValue(varName);
					return Collections.singletonList(item);
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup over the released `resources` list, matching resource `id` against the
	 * `data_schema` param. The item value is that id.
	 */
	private List<ComboItem> getResComboItems(Map<String, Object> params, Map<String, Object> map) {
		List<Map<String, Object>> resList = (List<Map<String, Object>>) map.get("resources");
		String metaId = D.s(params.get("data_schema"));
		if (metaId != null) {
			for (Map<String, Object> res : resList) {
				if (metaId.equals(res.get("id"))) {
					String resName = D.s(res.get(NAME));
					String resTitle = D.s(res.get("title"));
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(Util.getVarOrResName(resTitle, resName)));
					item.setValue(metaId);
					return Collections.singletonList(item);
				}
			}
		}
		return null;
	}

	/**
	 * Before `returndata` runs, the chosen object id and events are passed to
	 * `HubTriggerEventChecker`, together with the event args so the check can act on the
	 * operation.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String operationKey = operate.getOperateKey();
		if ("returndata".equals(operationKey)) {
			HubTriggerEventChecker.checkActions(getView(), evt, D.l(this.getModel().getValue("data_schema")), this.getModel().getValue("bill_events"));
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// In view mode nothing is saved; any operation simply closes the dialog.
		if (!D.x(this.getPageCache().get("editable"))) {
			this.getView().close();
			return;
		}
		if (AUTO_FILL.equals(evt.getOperateKey())) {
			// Auto-fill wipes existing rows, so the work is deferred to `confirmCallBack` and runs
			// only after the user agrees.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(AUTO_FILL, this);
			this.getView().showConfirm(ResManager.loadKDString("自动填充会清除已有字段，是否确认执行？", "EventStarterNodeEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && evt.getOperateKey().equals("returndata")) {
			// The params map is returned only after a successful `returndata`. If building it
			// fails, a tip is shown and the dialog stays open.
			try {
				Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
				this.getView().returnDataToParent(this.addParams(params));
				this.getView().close();
			} catch (Exception e) {
				this.getView().showTipNotification(StringUtil.getCascadeMessage(e));
			}
		}

	}

	/**
	 * Runs `autofill` only when the answer is Yes for the auto-fill callback id; any error is
	 * shown as an error message instead of propagating.
	 */
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		MessageBoxResult result = event.getResult();
		if (result == MessageBoxResult.Yes && AUTO_FILL.equals(event.getCallBackId())) {
			try {
				this.autofill();
			} catch (Throwable e) {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		}
	}

	/**
	 * Replaces every grid row with all fields of the chosen object. Each field map is read through
	 * the `field`, `data_type` and `description` keys by `resetEntry`. With no object chosen (id
	 * 0), the grid is untouched and a tip is shown.
	 */
	private void autofill() {
		long metaId = D.l(this.getModel().getValue("data_schema"));
		if (metaId != 0) {
			DynamicObjectCollection selectors = this.getModel().getDataEntity(true).getDynamicObjectCollection(SELECTOR_ENTRY);
			selectors.clear();
			List<Map<String, Object>> fields = DataSchemaUtil.getAllFields(metaId);
			this.resetEntry(fields, selectors);
			this.getView().updateView(SELECTOR_ENTRY);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象!", "EventStarterNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		}

	}

	/**
	 * 通过流程定义信息设置
	 * 
	 * @param params
	 * @param resComboItems
	 * @param varComboItems
	 */
	private void initFormByFlowDef(Map<String, Object> params, List<ComboItem> resComboItems, List<ComboItem> varComboItems) {
		// Options are installed before values are set. `initEventCombo` runs after `data_schema`
		// is set and before `bill_events`, so the events combo already lists the stored event.
		ComboEdit resCombo = this.getView().getControl("data_schema");
		ComboEdit varCombo = this.getView().getControl("variables_value");
		resCombo.setComboItems(resComboItems);
		varCombo.setComboItems(varComboItems);
		this.getModel().setValue("title", params.get("title"));
		this.getModel().setValue("data_schema", params.get("data_schema"));
		this.initEventCombo(D.l(params.get("data_schema")));
		this.getModel().setValue("bill_events", params.get("bill_events"));
		this.getModel().setValue("variables_value", params.get("variables_value"));
		this.initSelectorEntry(params);
	}

	/**
	 * A missing list keeps the current rows; a present list, even an empty one, clears the grid
	 * and rebuilds it.
	 */
	private void initSelectorEntry(Map<String, Object> params) {
		List<Map<String, Object>> flatData = (List<Map<String, Object>>) params.get(SELECTOR_ENTRY);
		if (flatData != null) {
			DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(SELECTOR_ENTRY);
			entries.clear();
			this.resetEntry(flatData, entries);
		}
	}

	/**
	 * Appends one row per map without clearing, so callers clear first; keys absent from a map
	 * leave null in the row.
	 */
	private void resetEntry(List<Map<String, Object>> flatData, DynamicObjectCollection entries) {
		for (Map<String, Object> data : flatData) {
			DynamicObject object = entries.addNew();
			object.set("field", data.get("field"));
			object.set("data_type", data.get("data_type"));
			object.set("description", data.get("description"));
		}
	}

	/**
	 * For id 0 or a schema that no longer exists, the events combo keeps whatever options it had.
	 */
	private void initEventCombo(long metaSchemaId) {
		if (metaSchemaId != 0 && QueryServiceHelper.exists("isc_metadata_schema", metaSchemaId)) {
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaSchemaId, "isc_metadata_schema");
			ComboEdit eventCombo = this.getView().getControl("bill_events");
			eventCombo.setComboItems(getEventComboItems(meta));
		}
	}

	/**
	 * Caption is label plus number in parentheses, e.g. label `Save` and number `save` give
	 * `Save(save)`. The value is the number, which is what `bill_events` stores.
	 */
	private List<ComboItem> getEventComboItems(DynamicObject meta) {
		DynamicObjectCollection events = meta.getDynamicObjectCollection("event_entryentity");
		List<ComboItem> items = new ArrayList<ComboItem>(events.size());
		for (DynamicObject event : events) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(event.getString("event_label") + '(' + event.getString("event_number") + ')'));
			item.setValue(event.getString("event_number"));
			items.add(item);
		}
		return items;
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the object and field columns need follow-up work; other properties fall through.
		if (name.equals("data_schema")) {//源集成对象改变
			this.resetEventCombo(e);
		} else if (name.equals("field")) {//字段清空时重置描述和类型
			this.resetSelectorEntries(e);
		}
	}

	/**
	 * Handles only single-cell changes. When a field cell is emptied, its description and type are
	 * blanked so the row does not keep stale metadata.
	 */
	private void resetSelectorEntries(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet.length == 1) {
			DynamicObject row = this.getModel().getEntryRowEntity(SELECTOR_ENTRY, changeSet[0].getRowIndex());
			if (D.s(changeSet[0].getNewValue()) == null) {
				row.set("description", null);
				row.set("data_type", null);
				this.getView().updateView(SELECTOR_ENTRY);
			}
		}
	}

	/**
	 * Events are cleared only when an earlier object (positive id) is replaced by a different one.
	 * For example, 0 to 42 keeps the events and loads options for 42, while 42 to 57 clears them.
	 * Options reload on every change, except that a new id of 0 leaves the old options.
	 */
	private void resetEventCombo(PropertyChangedArgs e) {
		if (e.getChangeSet().length != 0) {
			long oldId = D.l(e.getChangeSet()[0].getOldValue());
			long newId = D.l(e.getChangeSet()[0].getNewValue());
			if (oldId > 0 && oldId != newId) {
				this.getModel().setValue("bill_events", null);
			}
			initEventCombo(newId);
		}
	}

	/**
	 * Keeps only resources of category `isc_metadata_schema`. A resource referenced twice gives
	 * one item, and the first occurrence supplies the caption.
	 */
	private List<ComboItem> getResComboItems(DynamicObject flowDefine) {
		DynamicObjectCollection resources = flowDefine.getDynamicObjectCollection("resources");
		List<ComboItem> resourcesRef = new ArrayList<>(resources.size());
		Set<String> existResIds = new HashSet<>();
		for (DynamicObject resource : resources) {
			if ("isc_metadata_schema".equals(resource.get("res_category"))) {
				String id = D.s(resource.get("res_ref.id"));
				if (existResIds.add(id)) {
					ComboItem item = new ComboItem();
					String resAlias = D.s(resource.get("res_alias"));
					String resName = D.s(resource.get("res_ref.name"));
					item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
					item.setValue(id);
					resourcesRef.add(item);
				}
			}
		}
		return resourcesRef;
	}

	/**
	 * Keeps only variables of category `isc_metadata_schema`, with the variable name as the item
	 * value; no de-duplication is applied.
	 */
	private List<ComboItem> getVarComboItems(DynamicObject flowDefine) {
		DynamicObjectCollection variables = flowDefine.getDynamicObjectCollection("variables");
		List<ComboItem> variablesRef = new ArrayList<>(variables.size());
		for (DynamicObject variable : variables) {
			if ("isc_metadata_schema".equals(variable.get("var_category"))) {
				ComboItem item = new ComboItem();
				String varName = D.s(variable.get("var_name"));
				item.setValue(varName);
				String varDesc = D.s(variable.get("var_desc"));
				item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
				variablesRef.add(item);
			}
		}
		return variablesRef;
	}

	/**
	 * Writes into the map it is given (the dialog's own custom params) and returns that same map.
	 * Rows are flattened with the same three keys `initSelectorEntry` reads, so reopening the
	 * editor with the returned params restores the grid. `addOtherParams` runs last so subclasses
	 * can add or override keys.
	 */
	private Map<String, Object> addParams(Map<String, Object> params) {
		params.put("title", this.getModel().getValue("title"));
		params.put("data_schema", this.getModel().getValue("data_schema"));
		params.put("bill_events", this.getModel().getValue("bill_events"));
		params.put("variables_value", this.getModel().getValue("variables_value"));
		DynamicObjectCollection selectors = this.getModel().getDataEntity(true).getDynamicObjectCollection(SELECTOR_ENTRY);
		List<Map<String, Object>> flatData = new ArrayList<>(selectors.size());
		for (DynamicObject selector : selectors) {
			Map<String, Object> data = new HashMap<>();
			data.put("field", selector.get("field"));
			data.put("description", selector.get("description"));
			data.put("data_type", selector.get("data_type"));
			flatData.add(data);
		}
		params.put(SELECTOR_ENTRY, flatData);
		this.addOtherParams(params);
		return params;
	}

	/**
	 * Single clicks need no handling; the listener is registered for double clicks.
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {

	}

	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		// Opens the chosen integration object in view mode, or asks the user to choose one when
		// the id is not positive.
		if (VIEW_META.equals(key)) {
			long value = D.l(this.getModel().getValue("data_schema"));
			if (value > 0) {
				FormOpener.showView(this, "isc_metadata_schema", value);
			} else {
				this.getView().showMessage(ResManager.loadKDString("请选择源集成对象！", "EventStarterNodeEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * A field picker is useless without an object, so the double click stops early when no object
	 * is chosen; only the `field` column opens the picker.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		long metaSchemaId = this.getModel().getDataEntity().getLong("data_schema");
		if (metaSchemaId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择集成对象", "EventStarterNodeEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), TIMEOUT);
			return;
		}
		String fieldKey = cellClickEvent.getFieldKey();
		if ("field".equals(fieldKey)) {
			this.openPropertyWin(cellClickEvent, metaSchemaId, fieldKey);
		}
	}

	/**
	 * Sends the object id and the clicked row under `$row`. The tree returns `$row` inside each
	 * selected item, which `updateSelectorEntryByDataList` uses to locate the row. The
	 * `get_property` action id routes the result to `closedCallBack`.
	 */
	protected void openPropertyWin(CellClickEvent cellClickEvent, long metaSchemaId, String fieldKey) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("id", metaSchemaId);
		param.put(PROPROW, cellClickEvent.getRow());
		if ("field".equals(fieldKey)) {
			param.put(OPERATOR, BATCH_ADD);
			param.put(PROPTYPE, "field");
			FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择对象属性", "EventStarterNodeEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), param, "get_property");
		}
	}

	/**
	 * Any failure while merging the picked properties is shown as a tip instead of being thrown.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String action = closedCallBackEvent.getActionId();
		try {
			if (action.equals("get_property")) {
				Object returnData = closedCallBackEvent.getReturnData();
				this.setSelectors(returnData);
			}
		} catch (Throwable e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * A non-list or empty result, as when the picker is closed without a choice, leaves the grid
	 * unchanged.
	 */
	protected void setSelectors(Object returnData) {
		if (returnData instanceof List) {
			DynamicObjectCollection selectors = this.getModel().getDataEntity(true).getDynamicObjectCollection(SELECTOR_ENTRY);
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
			if (dataList.size() > 0) {
				this.updateSelectorEntryByDataList(selectors, dataList);
				this.getView().updateView(SELECTOR_ENTRY);
			}
		}
	}

	/**
	 * The target row comes from the first item's `$row`; without it nothing happens. Duplicates
	 * are checked against fields present before this merge.
	 */
	private void updateSelectorEntryByDataList(DynamicObjectCollection selectors, List<Map<String, Object>> dataList) {
		Object rowValue = dataList.get(0).get(PROPROW);
		if (rowValue != null) {
			int index = D.i(rowValue);
			Set<String> fieldSet = getExistedFieldSet(selectors);
			// One pick fills the clicked row in place. Several picks are appended at the end,
			// after dropping the clicked row when its field is empty. Example: rows [a, blank],
			// click row 1, pick a, b, c: the blank row is removed, a is skipped, and the result is
			// [a, b, c].
			if (dataList.size() == 1) {
				updateOneRecord(dataList, index, fieldSet);
			} else {
				DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity(SELECTOR_ENTRY, index);
				if (StringUtil.isEmpty(entry.getString("field"))) {
					selectors.remove(index);
				}
				updateSelectors(selectors, dataList, fieldSet);
			}
		}
	}

	/**
	 * 新增字段对应的参数
	 * 
	 * @param dataList
	 * @param index，新增字段所在的行号
	 * @param fieldSet，当前选择器中的字段集合
	 */
	private void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet) {
		// The picked `full_number` becomes the field and `name` becomes the description. A field
		// already in the grid leaves the row unchanged and shows a tip naming it.
		Map<String, Object> dataMap = dataList.get(0);
		Object field = dataMap.get("full_number");
		if (!fieldSet.contains(field)) {
			DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity(SELECTOR_ENTRY, index);
			entry.set("field", field);
			entry.set("data_type", dataMap.get("data_type"));
			entry.set("description", dataMap.get(NAME));
		} else {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：已存在！", "EventStarterNodeEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), field));
		}
	}

	/**
	 * 增加多个字段对应的数据选择器入参
	 * 
	 * @param dataList
	 * @param fieldSet
	 */
	private void updateSelectors(DynamicObjectCollection selectors, List<Map<String, Object>> dataList, Set<String> fieldSet) {
		// New rows go to the end of the grid, not at the clicked position, and picks already
		// present are skipped.
		for (Map<String, Object> dataMap : dataList) {
			Object field = dataMap.get("full_number");
			if (!fieldSet.contains(field)) {
				DynamicObject entry = selectors.addNew();
				entry.set("field", field);
				entry.set("data_type", dataMap.get("data_type"));
				entry.set("description", dataMap.get(NAME));
			}
		}
	}

	/**
	 * Rows whose field is empty add nothing to the set, so they never block a pick.
	 */
	private Set<String> getExistedFieldSet(DynamicObjectCollection selectors) {
		Set<String> fieldSet = new HashSet<String>();
		for (DynamicObject selector : selectors) {

			String field = D.s(selector.get("field"));
			if (field != null) {
				fieldSet.add(field);
			}
		}
		return fieldSet;
	}

}
