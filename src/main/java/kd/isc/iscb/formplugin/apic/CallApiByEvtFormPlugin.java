/*
 * Configures an API call that is triggered by events on an integration object. Choosing a metadata
 * schema fills the events combo with that schema's events. The selectors entry grid lists fields,
 * which are filled either all at once by auto_fill after a Yes confirmation, or by double-clicking
 * a field cell, which opens a property tree and merges the returned rows. Save runs checks first.
 * Enable and disable require a saved id and then attach or detach event triggers on the reloaded
 * record. The script button opens an editor, and the "get_evt_script" callback writes its result
 * back into format_script and format_script_tag.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.hub.HubTriggerEventChecker;
import kd.isc.iscb.formplugin.mq.AbstractMqFormPlugin;
import kd.isc.iscb.formplugin.util.DataSchemaUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 事件触发表单
 */
public class CallApiByEvtFormPlugin extends AbstractMqFormPlugin implements CellClickListener {

	private static final String REMARK = "remark";

	/**
	 * Entity number used both for checkEnable on save and for reloading the record by id on enable
	 * and disable.
	 */
	private static final String META_NUMBER = "isc_call_api_by_evt";// 表标识

	private static final String AUTO_FILL = "auto_fill";// 自动填充

	private static final String SELECTORS = "selectors";// 字段选择基础录入

	private static final String METASCHEMA = "metaschema";

	private static final String METASCHEMA_ID = "metaschema_id";

	private static final String FIELD = "field";

	private static final String DESCRIPTION = "description";

	private static final String DATA_TYPE = "data_type";

	private static final String EVENTS = "events";

	private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";

	private static final int TIMEOUT = 5000;

	private static final String BATCH_ADD = "batch_add";

	// 从字段选择落下来的行信息
	private static final String PROPROW = "$row";

	private static final String PROPTYPE = "$type";

	private static final String OPERATION = "operation";

	private static final String FULL_NUMBER = "full_number";

	private static final String NAME = "name";

	private static final String EDIT_SCRIPT_BTN = "edit_script_btn";
	private static final String FORMAT_SCRIPT = "format_script";
	private static final String FORMAT_SCRIPT_TAG = "format_script_tag";

	/**
	 * Sends the current script fields to the editor; the "get_evt_script" action id is what
	 * closedCallBack matches to write the edited values back.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();// 获取当前提交源
		if (src instanceof Control) {
			Control srcControl = (Control) src;
			if (EDIT_SCRIPT_BTN.equals(srcControl.getKey())) {
				HashMap<String, Object> params = new HashMap<>();
				params.put(REMARK, this.getModel().getValue(FORMAT_SCRIPT));
				params.put("script", this.getModel().getValue(FORMAT_SCRIPT_TAG));
				params.put("field", FORMAT_SCRIPT);
				params.put("plugin_name", getView().getEntityId());
				FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
						ResManager.loadKDString("脚本编辑", "CallApiByEvtFormPlugin_0", "isc-iscb-platform-formplugin"),
						params, "get_evt_script");
			}
		}
	}

	/**
	 * Combo items live on the control rather than in the data, so they must be rebuilt on every
	 * load; clearing the changed flag afterwards makes a freshly opened form start as unmodified.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		long id = D.l(getModel().getValue(METASCHEMA_ID));// 获取元数据内码
		initEventCombo(id);// 初始化事件下拉框
		getModel().setDataChanged(false);// 重置数据修改标志
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(EDIT_SCRIPT_BTN);// 添加脚本编辑按钮点击事件
		// The cell listener is what routes double-clicks on this grid to cellDoubleClick.
		EntryGrid selectors = this.getView().getControl("selectors");
		selectors.addCellClickListener(this);// 添加单元格点击事件

	}

	/**
	 * Any exception from the checks below, including the unsaved-record error, cancels the
	 * operation and is shown to the user instead of propagating.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();// 获取事件源
		String operationKey = operate.getOperateKey();
		try {
			if ("save".equalsIgnoreCase(operationKey)) {
				// checkActions runs only when checkEnable returns false.
				if (!checkEnable(META_NUMBER, args)) {
					HubTriggerEventChecker.checkActions(getView(), args, D.l(getModel().getValue(METASCHEMA_ID)),
							this.getModel().getValue(EVENTS));
				}
			} else if ("enable".equalsIgnoreCase(operationKey) || "disable".equalsIgnoreCase(operationKey)) {
				long id = D.l(getModel().getValue("id"));// 获取内码
				if (id <= 0) {
					throw new IscBizException(ResManager.loadKDString("请先保存数据",
							"CallApiByEvtFormPlugin_1", "isc-iscb-platform-formplugin"));
				}
				// Attaching or detaching runs before the operation itself, so a failure here
				// cancels enable or disable.
				handleAttachOrDetachEvents(operationKey, id);
			}
		} catch (Exception e) {
			args.setCancel(true);
			FormOpener.showErrorMessage(this.getView(), e);
		}

	}

	/**
	 * Reloads the saved record by id rather than using the form's in-memory data, so the events
	 * attached or detached are those of the persisted version.
	 */
	private void handleAttachOrDetachEvents(String operationKey, long id) {
		if ("enable".equalsIgnoreCase(operationKey)) {
			DynamicObject apiEvtTrigger = BusinessDataServiceHelper.loadSingle(id, META_NUMBER);
			ApiEventTriggerUtil.attachEvents(apiEvtTrigger);
		} else if ("disable".equalsIgnoreCase(operationKey)) {
			DynamicObject apiEvtTrigger = BusinessDataServiceHelper.loadSingle(id, META_NUMBER);
			ApiEventTriggerUtil.detachEvents(apiEvtTrigger);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		
		// A new schema means a different event list, so the combo is rebuilt from that schema.
		if (name.equals(METASCHEMA)) {// 元数据内码
			long id = D.l(getModel().getValue(METASCHEMA_ID));// 获取元数据内码
			initEventCombo(id);// 初始化事件下拉框
		} else if (name.equals(FIELD)) {
			ChangeData[] changeSet = e.getChangeSet();
			// Only a single-cell change is handled; when a field cell is cleared, that row's
			// description and data type are blanked to match.
			if (changeSet.length == 1) {
				DynamicObject row = this.getModel().getEntryRowEntity(SELECTORS, changeSet[0].getRowIndex());
				if (D.s(changeSet[0].getNewValue()) == null) {
					row.set(DESCRIPTION, null);
					row.set(DATA_TYPE, null);
					this.getView().updateView(SELECTORS);
				}
			}
		}
	}

	private void initEventCombo(long metaSchemaId) {
		// A zero id means no schema is chosen; the combo is then left with whatever items it
		// already had.
		if (metaSchemaId != 0)// 元数据内码不为0
		{
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaSchemaId, ISC_METADATA_SCHEMA);// 获取元数据内码信息
			ComboEdit eventCombo = (ComboEdit) this.getView().getControl(EVENTS);// 获取事件下拉框
			eventCombo.setComboItems(getEventComboItems(meta));// 设置事件下拉项
		}
	}

	/**
	 * Each event entry becomes one item captioned "label(number)" with the number as its value;
	 * for example, label Save and number save give the caption "Save(save)" and the value "save".
	 */
	private List<ComboItem> getEventComboItems(DynamicObject meta) {
		DynamicObjectCollection events = meta.getDynamicObjectCollection("event_entryentity");// 获取事件列表
		List<ComboItem> items = new ArrayList<>(events.size());
		for (DynamicObject event : events) {// 遍历事件
			ComboItem item = new ComboItem();// 新增事件
			item.setCaption(new LocaleString(
					(event.getString("event_label") + '(' + event.getString("event_number") + ')')));// 获取事件名
			item.setValue(event.getString("event_number"));// 事件标识
			items.add(item);
		}
		return items;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {// 当操作被执行 后触发此事件
		super.afterDoOperation(evt);
		try {
			// auto_fill only asks for confirmation here; the fill itself happens in
			// confirmCallBack when the AUTO_FILL callback id comes back with Yes.
			if (evt.getOperateKey().equals(AUTO_FILL)) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(AUTO_FILL, this);// 添加提示框支持
				this.getView().showConfirm(
						ResManager.loadKDString("自动填充会清除已有字段，是否确认执行？", "CallApiByEvtFormPlugin_2", "isc-iscb-platform-formplugin"),
						MessageBoxOptions.YesNo, confirmCallBacks);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);// 显示错误信息
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		MessageBoxResult result = event.getResult();// 获取提示框结果
		if (result == MessageBoxResult.Yes) {// 如果用户点击的是"是"
			if (AUTO_FILL.equals(event.getCallBackId())) {// 如果是自动填充的回调
				long metaId = D.l(this.getModel().getValue(METASCHEMA_ID));// 获取元数据内码
				if (metaId != 0) {// 如果元数据不为空
					DynamicObjectCollection selectors = this.getModel().getDataEntity(true)
							.getDynamicObjectCollection(SELECTORS);// 获取模型的数据实体
					// The entry is emptied before appending, so the rows afterwards are exactly
					// the schema's fields and no duplicate check is needed.
					selectors.clear();// 清空已有字段
					List<Map<String, Object>> fields = DataSchemaUtil.getAllFields(metaId);// 获取字段内容
					resetEntry(fields, selectors);// 填入数据
					this.getView().updateView(SELECTORS);// 更新UI
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象!",
							"CallApiByEvtFormPlugin_3", "isc-iscb-platform-formplugin"));
				}
			}
		}
	}

	/**
	 * Copies the field, data_type and description keys one-to-one; rows from the property tree use
	 * full_number and name instead, see updateOneRecord.
	 */
	private void resetEntry(List<Map<String, Object>> flatData, DynamicObjectCollection entries) {
		for (Map<String, Object> data : flatData) {
			DynamicObject object = entries.addNew();
			object.set(FIELD, data.get(FIELD));
			object.set(DATA_TYPE, data.get(DATA_TYPE));
			object.set(DESCRIPTION, data.get(DESCRIPTION));
		}
	}

	/**
	 * Base-class hook; detaches this trigger's events for the given entity.
	 */
	@Override
	protected void disableStatus(DynamicObject entity) {
		ApiEventTriggerUtil.detachEvents(entity);
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
	}

	/**
	 * A schema must be chosen first, because the property tree is opened for that schema id; only
	 * the field column opens it.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		long metaSchemaId = this.getModel().getDataEntity().getLong(METASCHEMA_ID);
		if (metaSchemaId == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择集成对象", "CallApiByEvtFormPlugin_4", "isc-iscb-platform-formplugin"), TIMEOUT);
			return;
		}
		String fieldKey = cellClickEvent.getFieldKey();
		if (FIELD.equals(fieldKey)) {
			openPropertyWin(cellClickEvent, metaSchemaId, fieldKey);
		}
	}

	private void openPropertyWin(CellClickEvent cellClickEvent, long metaSchemaId, String fieldKey) {
		Map<String, Object> param = new HashMap<>();
		param.put("id", metaSchemaId);
		// The clicked row index travels as $row; updateSelectorEntryByDataList reads it back from
		// the first returned row to know which row to fill or replace.
		param.put(PROPROW, cellClickEvent.getRow());
		if (FIELD.equals(fieldKey)) {
			param.put(OPERATION, BATCH_ADD);
			param.put(PROPTYPE, FIELD);
			FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择对象属性",
					"CallApiByEvtFormPlugin_5", "isc-iscb-platform-formplugin"), param, "get_property");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		
		String action = closedCallBackEvent.getActionId();
		// get_property results are merged into the selectors grid; get_evt_script results replace
		// the script fields.
		if (action.equals("get_property")) {
			Object returnData = closedCallBackEvent.getReturnData();
			setSelectors(returnData);
		}else if("get_evt_script".equals(closedCallBackEvent.getActionId())) {
			Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (params != null) {
				this.getModel().setValue(FORMAT_SCRIPT, params.get(REMARK));
				this.getModel().setValue(FORMAT_SCRIPT_TAG, params.get("script"));
				this.getView().updateView(FORMAT_SCRIPT);
				this.getView().updateView(FORMAT_SCRIPT_TAG);
			}
		}
	}

	private void setSelectors(Object returnData) {
		// A result that is not a list, or an empty list, leaves the grid untouched.
		if (returnData instanceof List) {
			DynamicObjectCollection selectors = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(SELECTORS);// 获取模型的数据实体
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
			if (dataList.size() > 0) {
				updateSelectorEntryByDataList(selectors, dataList);
				this.getView().updateView(SELECTORS);// 更新UI
			}

		}
	}

	// 根据返回信息更新字段选择基础录入界面
	private void updateSelectorEntryByDataList(DynamicObjectCollection selectors,
			List<Map<String, Object>> dataList) {
		// Without a $row value, nothing is updated.
		Object rowValue = dataList.get(0).get(PROPROW);// 获取行索引
		if (rowValue != null) {
			int index = D.i(rowValue);
			Set<String> fieldSet = getExistedFieldSet(selectors);
			// A single selection overwrites the clicked row in place. Several selections are
			// appended, and the clicked row is removed first only if its field is empty. For
			// example, if row 2 is empty and three properties come back with one already listed,
			// row 2 is removed and two rows are appended.
			if (dataList.size() == 1) {
				updateOneRecord(dataList, index, fieldSet);
			} else {
				DynamicObject entry = this.getModel().getEntryRowEntity(SELECTORS, index);
				if (StringUtil.isEmpty(entry.getString(FIELD))) {
					selectors.remove(index);
				}
				// 添加非重复入字段选择基础录入
				updateSelectors(selectors, dataList, fieldSet);
			}
		}
	}

	/**
	 * The duplicate set includes the clicked row's own field, so picking the same field again
	 * shows the "already exists" tip and leaves the row unchanged.
	 */
	private void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet) {
		Map<String, Object> dataMap = dataList.get(0);
		Object field = dataMap.get(FULL_NUMBER);// 获取字段属性全名
		if (!fieldSet.contains(field)) {
			DynamicObject entry = this.getModel().getEntryRowEntity(SELECTORS, index);
			entry.set(FIELD, field);
			entry.set(DATA_TYPE, dataMap.get(DATA_TYPE));
			entry.set(DESCRIPTION, dataMap.get(NAME));
		} else {
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("%s：已存在！",
							"CallApiByEvtFormPlugin_7", "isc-iscb-platform-formplugin"), field));
		}
	}

	private void updateSelectors(DynamicObjectCollection selectors, List<Map<String, Object>> dataList,
			Set<String> fieldSet) {
		for (Map<String, Object> dataMap : dataList) {
			Object field = dataMap.get(FULL_NUMBER);// 获取字段属性全名
			// Only fields present before this call are skipped; fieldSet is not extended inside
			// the loop.
			if (!fieldSet.contains(field)) {
				DynamicObject entry = selectors.addNew();
				entry.set(FIELD, field);
				entry.set(DATA_TYPE, dataMap.get(DATA_TYPE));
				entry.set(DESCRIPTION, dataMap.get(NAME));
			}
		}
	}

	/**
	 * Rows whose field value gives null from D.s are not counted.
	 */
	private Set<String> getExistedFieldSet(DynamicObjectCollection selectors) {
		Set<String> fieldSet = new HashSet<>();
		for (DynamicObject selector : selectors) {
			String field = D.s(selector.get(FIELD));
			if (field != null) {
				fieldSet.add(field);
			}
		}
		return fieldSet;
	}
}
