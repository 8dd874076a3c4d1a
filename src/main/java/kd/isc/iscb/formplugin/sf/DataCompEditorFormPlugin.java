/*
 * Edits the settings of a data-comparison step: the chosen comparison scheme, its input
 * parameters, variable bindings and retry scripts. When the form binds, an editable form builds
 * the parameter grid from the scheme record's "params_entryentity" and fills in values saved
 * earlier. A read-only form builds the grid straight from the saved "input" map and switches the
 * view to VIEW status. Changing the scheme, or closing the scheme view, rebuilds the grid. On OK,
 * the form validates title and parameters, writes everything back into its own custom parameters
 * and returns them to the parent.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompEditorFormPlugin extends AbstractFormPlugin implements Const, CellClickListener {

	public static final String SRC_DATA_VAR = "src_data_var";
	private static final String VIEW = "view";
	private static final String GET_PROPERTY = "get_property";
	private static final String SCHEMA = "schema";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String INPUT = "input";
	public static final String PARAM_NAME = "param_name";
	public static final String PARAM_TITLE = "param_title";
	public static final String PARAM_TYPE = "param_type";
	public static final String PARAM_VAR_FIXED = "param_var_fixed";
	public static final String PARAM_VAR = "param_var";
	/**
	 * Fields whose click opens the variable picker instead of accepting typed input.
	 */
	private static final Set<String> CTL = new HashSet<>(Arrays.asList(new String[] { SRC_DATA_VAR, "state_var" }));

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

		if (isEditable()) {
			initEditableView(params);
		} else {
			initInstView(params);
			getView().setStatus(OperationStatus.VIEW);
		}

	}

	private void initEditableView(Map<String, Object> params) {
		getModel().setValue("title", params.get("title"));
		setCombo();

		String alias = D.s(params.get(SCHEMA));
		getModel().setValue(SCHEMA, alias);
		// With no scheme chosen, the grid and the state fields stay unset.
		if (!StringUtil.isEmpty(alias)) {
			setInputEntrytity(alias);
			setPropertyValue(params);
		}
	}

	/**
	 * 获取实例参数值
	 */
	private void initInstView(Map<String, Object> params) {
		// 标题
		getModel().setValue("title", params.get("title"));

		// 设置模型选择下拉框
		EditorUtil.setInstCombo(this, SCHEMA, "description");

		// 设置输入参数
		String alias = D.s(params.get(SCHEMA));
		// Rows come only from the saved "input" map, so a read-only form never needs the scheme
		// record.
		getModel().setValue(SCHEMA, alias);
		setInstInputEntry(params);
		
		setPropertyValue(params);
	}

	private void setInstInputEntry(Map<String, Object> params) {
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> inputs = (Map<String, Map<String, String>>) params.get(INPUT);

		DynamicObjectCollection param_entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
		// The grid is cleared before refilling, and rows follow the map's iteration order.
		param_entryentity.clear();

		for (Map.Entry<String, Map<String, String>> input : inputs.entrySet()) {
			DynamicObject item = param_entryentity.addNew();
			item.set(PARAM_NAME, input.getKey());
			item.set(PARAM_TYPE, input.getValue().get(PARAM_TYPE));
			item.set(PARAM_TITLE, input.getValue().get(PARAM_TITLE));
			item.set(PARAM_VAR_FIXED, input.getValue().get(PARAM_VAR_FIXED));
			item.set(PARAM_VAR, input.getValue().get(PARAM_VAR));
		}
	}

	/**
	 * 根据选择过的数据对比方案，设置下面的参数
	 */
	private void setInputEntrytity(String alias) {
		getModel().getDataEntity(true);
		DynamicObject schema = EditorUtil.getObjByAlias(this, "isc_data_comp", alias);
		// One row per parameter defined on the scheme. Saved entries whose name the scheme no
		// longer defines are dropped.
		DynamicObjectCollection paramsEntryentity = schema.getDynamicObjectCollection("params_entryentity");
		DynamicObjectCollection inputs = getModel().getEntryEntity(ENTRY_ENTITY);
		inputs.clear();

		for (DynamicObject obj : paramsEntryentity) {
			DynamicObject item = inputs.addNew();
			item.set(PARAM_NAME, obj.get(PARAM_NAME));
			item.set(PARAM_TITLE, obj.get(PARAM_TITLE));
			item.set(PARAM_TYPE, obj.get(PARAM_TYPE));
			setFixedAndVar(obj, item);
		}

		// Without this refresh the rebuilt rows would not appear in the grid.
		getView().updateView(ENTRY_ENTITY);
	}

	private void setFixedAndVar(DynamicObject obj, DynamicObject item) {
		// 带出已保存的参数赋值
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> inputMap = (Map<String, Map<String, String>>) getView().getFormShowParameter().getCustomParam(INPUT);
		if (inputMap != null) {
			Map<String, String> in = inputMap.get(obj.getString(PARAM_NAME));
			// Parameters with no saved entry keep an empty fixed value and variable, and
			// checkInputParams rejects them on OK.
			if (in != null) {
				item.set(PARAM_VAR_FIXED, in.get(PARAM_VAR_FIXED));
				item.set(PARAM_VAR, in.get(PARAM_VAR));
			}
		}
	}

	private void setPropertyValue(Map<String, Object> params) {
		getModel().setValue(SRC_DATA_VAR, params.get(SRC_DATA_VAR));
		getModel().setValue("state_var", params.get("state_var"));
		getModel().setValue("save_state_on_success", params.get("save_state_on_success"));
		getModel().setValue("wait_for_premise", params.get("wait_for_premise"));
		getModel().setValue("wait_for_on_failed", params.get("wait_for_on_failed"));
	}

	void setCombo() {
		List<ComboItem> items = EditorUtil.getComboItems(this, "isc_data_comp");
		ComboEdit combo = (ComboEdit) this.getView().getControl(SCHEMA);
		combo.setComboItems(items);
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("wait_for_premise", "wait_for_on_failed", VIEW);
		// Every CTL field gets a click listener so click can route it to the variable picker.
		this.addClickListeners(CTL.toArray(new String[0]));
		EntryGrid entries = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
		// The grid reports cell events to this class; only double clicks act (cellDoubleClick).
		entries.addCellClickListener(this);
		this.addClickListeners(new String[] { PARAM_VAR });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {

		// Any validation failure is shown as a tip and skips close, so the user can correct the
		// input.
		try {
			super.afterDoOperation(args);
			String operateKey = args.getOperateKey();
			if ("btnok".equals(operateKey)) {
				// A read-only form closes without validation or returning data.
				if(isEditable()) {
					EditorUtil.checkTitle(getModel());// 校验标题
					checkParams();// 校验参数
					checkInputParams(); // 校验输入参数
					setReturnData();
				}
				this.getView().close();
			}
		} catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	private void checkInputParams() {
		DynamicObjectCollection paramEntries = getModel().getEntryEntity(ENTRY_ENTITY);
		for (DynamicObject entry : paramEntries) {
			// A row passes if either the fixed value or the variable is set; only rows with both
			// empty are rejected, and the message names the parameter.
			if (StringUtil.isEmpty(entry.getString(PARAM_VAR_FIXED)) && StringUtil.isEmpty(entry.getString(PARAM_VAR))) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("输入变量 %s的参数赋值不能为空。", "DataCompEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]),
						entry.getString(PARAM_NAME)));
			}
		}
	}

	private void checkParams() {
		DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);
		// A scheme without parameters, or no scheme at all, leaves the grid empty and is rejected
		// here.
		if (collection.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("参数不能为空。", "DataCompEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}

	}

	private void setReturnData() {
		// Writes into the custom parameter map the form was opened with and returns that same map,
		// so keys the form does not edit reach the parent unchanged.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

		params.put("title", getModel().getValue("title"));

		String alias = D.s(getModel().getValue(SCHEMA));
		params.put(SCHEMA, alias);
		// The description is looked up again from the alias, so it follows the scheme chosen now.
		params.put("description", EditorUtil.getDescByAlias(this, alias));

		setInputParamsReturnData(params);
		params.put(SRC_DATA_VAR, getModel().getValue(SRC_DATA_VAR));
		params.put("state_var", getModel().getValue("state_var"));
		params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
		params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
		params.put("wait_for_premise", getModel().getValue("wait_for_premise"));

		this.getView().returnDataToParent(params);

	}

	/**
	 * 返回当前设置过固定值或者变量的数据
	 */
	private void setInputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
		// Keyed by parameter name in grid order; if two rows share a name, the later row wins.
		Map<String, Object> input = new LinkedHashMap<>(entryEntity.size());
		for (DynamicObject entry : entryEntity) {
			Map<String, Object> line = new HashMap<>(5);
			line.put(PARAM_NAME, entry.getString(PARAM_NAME));
			line.put(PARAM_TITLE, entry.getString(PARAM_TITLE));
			line.put(PARAM_TYPE, entry.getString(PARAM_TYPE));
			line.put(PARAM_VAR_FIXED, entry.getString(PARAM_VAR_FIXED));
			line.put(PARAM_VAR, entry.getString(PARAM_VAR));
			input.put(entry.getString(PARAM_NAME), line);
		}
		params.put(INPUT, input);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// CTL fields open the variable picker, whose result returns under the get_property action
		// handled in closedCallBack.
		if (CTL.contains(key)) {
			EditorUtil.selectVariableProperty(this, key);
		} else if (VIEW.equals(key)) {
			openView();
		} else if (("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))) {
			// The field key serves as both the target field and the callback action id, which is
			// how closedCallBack tells the two script fields apart.
			ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
		}

	}

	private void openView() {

		String alias = D.s(getModel().getValue(SCHEMA));
		// Without a scheme there is nothing to open, so the user is prompted instead.
		if (StringUtil.isEmpty(alias)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一个数据对比方案。", "DataCompEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		long id = EditorUtil.getIdByAlias(this, alias);
		// The "view" action id lets closedCallBack rebuild the grid once the scheme view closes,
		// picking up any changes made to the scheme's parameters there.
		CloseCallBack closeCallBack = new CloseCallBack(this, VIEW);
		EditorUtil.showView(this, "isc_data_comp", id, closeCallBack);
	}

	private boolean isEditable() {
		return D.x(getView().getFormShowParameter().getCustomParam("editable"));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if(SCHEMA.equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			// Rebuilds the grid from the newly selected scheme. Bindings saved with the form are
			// reapplied by name in setFixedAndVar.
			String newValue = D.s(changeSet[0].getNewValue());
			setInputEntrytity(newValue);
		}
	}

	/**
	 * 表格单击事件
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
	}

	/**
	 * 表格双击事件
	 */
	@Override
	public void cellDoubleClick(CellClickEvent event) {
		String fieldKey = event.getFieldKey();
		// Double-clicking the variable cell opens the same picker as the CTL fields.
		if (PARAM_VAR.equals(fieldKey)) {
			EditorUtil.selectVariableProperty(this, fieldKey);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if (GET_PROPERTY.equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(getModel(), evt);
		} else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
		} else if (VIEW.equals(action) && isEditable()) {
			String alias = D.s(getModel().getValue(SCHEMA));
			setInputEntrytity(alias);
		}
	}
}
