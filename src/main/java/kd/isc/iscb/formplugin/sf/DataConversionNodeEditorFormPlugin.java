/*
 * Edits a data-conversion node of a service flow: the user picks an integration scheme resource
 * and a source and a target variable. In editable mode the flow is loaded by the "flow" custom
 * parameter, and its resources and variables fill the three combo boxes. Otherwise each combo
 * shows only the value passed in, with captions from the passed variableMap and resourceMap.
 * Choosing a scheme looks up its source and target schemas and preselects flow variables of those
 * types. The three vectorap buttons open the scheme or a variable's metadata schema, and a
 * successful btn_ok hands the chosen values back to the parent form.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;

public class DataConversionNodeEditorFormPlugin extends AbstractFormPlugin implements Const {
	private static final String VAR_DESC = "var_desc";
	private static final String VECTORAP_1 = "vectorap1";
	private static final String VECTORAP_2 = "vectorap2";
	private static final String VECTORAP_3 = "vectorap3";
	private static final String ISC_DATA_COPY = "isc_data_copy";
	private static final String DATA_COPY = "data_copy";
	private static final String RES_REF_ID = "res_ref_id";

	// 绑定数据前回显数据
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// The "editable" custom parameter chooses between loading the full flow for editing and
		// showing the stored values read-only.
		boolean editable = D.x(params.get("editable"));
		if (editable) {
			long workFlowId = D.l(params.get("flow"));
			DynamicObject flow = BusinessDataServiceHelper.loadSingle(workFlowId, "isc_service_flow");
			// Both loaders write model values before isShowInfoButton runs, so the button
			// visibility reflects what was restored from the parameters.
			loadDataCopy(params, flow);
			loadVariables(params, flow);
			this.isShowInfoButton();
		} else {
			viewType(params);
		}
		// The title is restored in both modes.
		getModel().setValue("title", params.get("title"));
	}

	/**
	 * Read-only display: the flow is never loaded, and each field gets a one-item combo built from
	 * the parameters, so no other choice is offered.
	 */
	private void viewType(Map<String, Object> params) {
		// With no parameters at all, the form is not even switched to view status.
		if (params.size() < 1)
			return;
		getView().setStatus(OperationStatus.VIEW);
		Object srcName = params.get("src_var");
		Object tarName = params.get("tar_var");
		Object dataCopy = params.get("data_copy");
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> variableMap = (Map<String, Map<String, Object>>) params.get("variableMap");
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> resourceMap = (Map<String, Map<String, Object>>) params.get("resourceMap");

		// The maps are keyed by resource alias and variable name, with entries shaped like those
		// built by getResourceInfo and getVariableInfo; a missing entry leaves the caption without
		// a description.
		Map<String, Object> dataCopyInfo = resourceMap.get(dataCopy);
		Object dataCopyName = ObjectUtils.isEmpty(dataCopyInfo) ? null : dataCopyInfo.get("res_ref_name");

		Map<String, Object> srcInfo = variableMap.get(srcName);
		Object srcDesc = ObjectUtils.isEmpty(srcInfo) ? null : srcInfo.get(VAR_DESC);

		Map<String, Object> tarInfo = variableMap.get(tarName);
		Object tarDesc = ObjectUtils.isEmpty(tarInfo) ? null : tarInfo.get(VAR_DESC);

		setComboEdit(srcName, srcDesc, "src_var");
		setComboEdit(tarName, tarDesc, "tar_var");
		setComboEdit(dataCopy, dataCopyName, DATA_COPY);

		// Values are written after setComboEdit so each value matches the single item now in its
		// combo.
		getModel().setValue(DATA_COPY, dataCopy);
		getModel().setValue("src_var", srcName);
		getModel().setValue("tar_var", tarName);

		// The view buttons are hidden in read-only mode.
		getView().setVisible(false, VECTORAP_1);
		getView().setVisible(false, VECTORAP_2);
		getView().setVisible(false, VECTORAP_3);

	}

	/**
	 * Builds a one-item combo whose caption is "name(desc)", or just the name when the description
	 * is empty; e.g. name "order" and desc "Orders" give "order(Orders)".
	 */
	private void setComboEdit(Object varName, Object varDesc, String srcVar) {
		ComboEdit comboEdit = getView().getControl(srcVar);

		ComboItem comboItem = new ComboItem();
		List<ComboItem> variableList = new ArrayList<>(1);
		comboItem.setCaption(new LocaleString(varName + (ObjectUtils.isEmpty(varDesc) ? "" : "(" + varDesc + ")")));
		comboItem.setValue(D.s(varName));
		variableList.add(comboItem);

		comboEdit.setComboItems(variableList);

	}

	/**
	 * Offers only resources whose category is isc_data_copy, with the alias as value.
	 */
	private void loadDataCopy(Map<String, Object> params, DynamicObject flow) {
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");// 资源
		Object dataCopy = params.get(DATA_COPY);// 保存的集成方案名称
		Object existedName = null;
		int size = resources.size();
		List<ComboItem> items = new ArrayList<>(size);
		ComboEdit comboEdit = getView().getControl(DATA_COPY);
		for (DynamicObject resource : resources) {
			if (ISC_DATA_COPY.equals(D.s(resource.get("res_category")))) {
				String resAlias = D.s(resource.get("res_alias"));// 别名
				String name = D.s(resource.get("res_ref.name.zh_CN"));// 资源名称
				ComboItem comboItem = new ComboItem();
				// Caption is "name:alias", or just the alias when the resource has no zh_CN name;
				// e.g. name "Sync" and alias "dc1" give "Sync:dc1".
				comboItem.setCaption(new LocaleString((name == null ? "" : (name + ':')) + resAlias));
				comboItem.setValue(resAlias);// 显示：名称:别名
				items.add(comboItem);// 构建数据集成列表
				// If the saved alias no longer exists in the flow, existedName stays null and the
				// field is cleared.
				if (resAlias != null && resAlias.equals(dataCopy))// 编辑时回写数据集成名称
					existedName = resAlias;
			}
		}
		getModel().setValue(DATA_COPY, existedName);
		comboEdit.setComboItems(items);
	}

	/**
	 * Fills both variable combos from the same list of every flow variable; the caption here is
	 * "desc(name)", the reverse of the read-only form.
	 */
	private void loadVariables(Map<String, Object> params, DynamicObject flow) {
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");// 变量
		List<ComboItem> variableList = new ArrayList<>(variables.size());
		ComboEdit srcComboEdit = getView().getControl("src_var");
		ComboEdit tarComboEdit = getView().getControl("tar_var");

		Object srcOldName = params.get("src_var");
		Object tarOldName = params.get("tar_var");
		Object existedSrcId = null;
		Object existedTarId = null;

		for (DynamicObject variable : variables) {
			String varName = variable.getString("var_name");
			String varDesc = variable.getString("var_desc");
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(varDesc + '(' + varName + ')'));
			comboItem.setValue(varName);
			variableList.add(comboItem);

			// A stored name is kept only if a variable with that name still exists; otherwise the
			// field is set to null.
			if (varName.equals(srcOldName))// 回写旧名称
				existedSrcId = srcOldName;

			if (varName.equals(tarOldName))
				existedTarId = tarOldName;

		}
		getModel().setValue("src_var", existedSrcId);
		getModel().setValue("tar_var", existedTarId);

		srcComboEdit.setComboItems(variableList);
		tarComboEdit.setComboItems(variableList);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// btnok, the data_copy item clicks and the three view buttons all route to click.
		addClickListeners("btnok");
		addItemClickListeners(DATA_COPY);
		addClickListeners(VECTORAP_1, VECTORAP_2, VECTORAP_3);
	}

	/**
	 * 点击按钮的事件:虚拟按钮根据条件打开不同界面
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Each view button first checks that its field has a value and shows an error notification
		// instead of opening anything when it is empty.
		if (VECTORAP_1.equals(key)) {
			Object dataCopyValue = getModel().getValue(DATA_COPY);
			if (ObjectUtils.isEmpty(dataCopyValue)) {
				getView().showErrorNotification(
						ResManager.loadKDString("请选择集成方案！", "DataConversionNodeEditorFormPlugin_0",
								"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> dataCopyinfo = (Map<String, Object>) (getResourceInfo().get(dataCopyValue));
			FormOpener.showView(this, ISC_DATA_COPY,
					ObjectUtils.isEmpty(dataCopyinfo) ? 0 : dataCopyinfo.get(RES_REF_ID));

		} else

		if (VECTORAP_2.equals(key)) {
			Object srcVarValue = getModel().getValue("src_var");
			if (ObjectUtils.isEmpty(srcVarValue)) {
				getView().showErrorNotification(
						ResManager.loadKDString("请选择来源数据！", "DataConversionNodeEditorFormPlugin_1",
								"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			showMetaDataSchema(srcVarValue);
		} else if (VECTORAP_3.equals(key)) {

			Object trcVarValue = getModel().getValue("tar_var");
			if (ObjectUtils.isEmpty(trcVarValue)) {
				getView().showErrorNotification(
						ResManager.loadKDString("请选择目标数据！", "DataConversionNodeEditorFormPlugin_2",
								"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			showMetaDataSchema(trcVarValue);

		}

	}

	// 打开变量类型对应的元数据结构
	private void showMetaDataSchema(Object srcVarValue) {
		@SuppressWarnings("unchecked")
		Map<String, Object> variableMapValue = (Map<String, Object>) (getVariableInfo().get(srcVarValue));
		FormOpener.showView(this, "isc_metadata_schema",
				ObjectUtils.isEmpty(variableMapValue) ? 0 : variableMapValue.get("var_type_id"));
	}

	/**
	 *
	 * 操作后改变事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// Only a successful btn_ok operation is handled; other operations fall through with no
		// effect here.
		if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess()
				&& evt.getOperateKey().equals("btn_ok")) {
			// 浏览
			Boolean isEdit = D.x(getView().getFormShowParameter().getCustomParam("editable"));

			// In read-only mode nothing is returned; the dialog just closes.
			if (!D.x(isEdit)) {
				getView().close();
				return;
			}
			// The chosen values are written into the map from getCustomParams, together with
			// rebuilt variable and resource maps, and that map is sent to the parent.
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			params.put("title", getModel().getValue("title"));// 标题
			params.put("src_var", getModel().getValue("src_var"));// 来源数据
			params.put("tar_var", getModel().getValue("tar_var"));// 目标数据
			params.put(DATA_COPY, getModel().getValue(DATA_COPY));// 数据集成方案
			params.put("variableMap", getVariableInfo());// 变量信息
			params.put("resourceMap", getResourceInfo());// 资源信息
			getView().returnDataToParent(params);
			getView().close();
		}
	}

	// 获取选中数据集成方案的资源信息
	private Map<String, Object> getResourceInfo() {
		// Reloads the flow and keeps only the resource whose alias equals the current data_copy
		// value, keyed by that alias; an empty selection yields an empty map.
		Object workFlowId = getView().getFormShowParameter().getCustomParams().get("flow"); // 流程id
		String dataCopyName = D.s(getModel().getValue(DATA_COPY));// 集成名

		DynamicObject flow = BusinessDataServiceHelper.loadSingle(workFlowId, "isc_service_flow");
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");// 资源
		Map<String, Object> schemaInfo = new HashMap<>(1);
		for (DynamicObject res : resources) {
			if (!res.getString("res_alias").equals(dataCopyName)) {
				continue;
			}
			Map<String, Object> map = new HashMap<>(2);
			// res_ref.id is stored as a string and later used to load the isc_data_copy record.
			map.put(RES_REF_ID, res.getString("res_ref.id"));
			map.put("res_ref_name", res.getString("res_ref.name.zh_CN"));
			schemaInfo.put(dataCopyName, map);
			if (schemaInfo.size() > 1)
				break;

		}
		return schemaInfo;
	}

	// 获取变量信息:来源数据和目标数据点击时:全部变量
	private Map<String, Object> getVariableInfo() {
		// Maps every flow variable name to its category, description, type id and array flag; a
		// repeated name keeps the last variable.
		Object workFlowId = getView().getFormShowParameter().getCustomParams().get("flow");
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(workFlowId, "isc_service_flow");
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");// 变量
		Map<String, Object> variableInfoMap = new HashMap<>(variables.size());
		for (DynamicObject dy : variables) {
			Map<String, Object> map = new HashMap<>(4);
			map.put("var_category", dy.get("var_category"));
			map.put(VAR_DESC, dy.getString(VAR_DESC));
			map.put("var_type_id", dy.get("var_type.id"));
			map.put("is_array", dy.getBoolean("is_array"));
			variableInfoMap.put(dy.getString("var_name"), map);

		}
		return variableInfoMap;
	}

	// 当下拉框改变
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Only a change of data_copy repopulates the variable fields.
		if ("data_copy".equals(propName)) {
			String dataCopyAliasName = D.s(getModel().getValue(DATA_COPY));// 数据集成方案别名
			IDataModel dataModel = getModel();
			AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
			// The variable writes are made between beginInit and endInit, so setVariableValue
			// calls updateView to refresh each field itself.
			model.beginInit();
			// Clearing the scheme clears both variables as well.
			if (dataCopyAliasName == null) {// 清空后
				getModel().setValue("src_var", null);
				getModel().setValue("tar_var", null);
			} else {// 不为空时选中后
				dataCopyAliasNameIsNotNull(dataCopyAliasName);
			}
			model.endInit();
		}
		// Runs after every property change so the view buttons follow the current field values.
		this.isShowInfoButton();
	}

	/**
	 * 选中集成方案后:按其来源和目标schema回填来源数据和目标数据变量
	 */
	private void dataCopyAliasNameIsNotNull(String dataCopyAliasName) {

		@SuppressWarnings("unchecked")
		Map<String, Object> dataCopyInfo = (Map<String, Object>) (getResourceInfo().get(dataCopyAliasName));

		DynamicObject schema = BusinessDataServiceHelper.loadSingle(dataCopyInfo.get(RES_REF_ID), ISC_DATA_COPY);
		long sourceSchema = schema.getLong("source_schema.id");
		long targetSchema = schema.getLong("target_schema.id");

		Object srcVarName = getVariableName(sourceSchema);
		Object tarVarName = getVariableName(targetSchema);

		Map<String, Object> variableMap = getVariableInfo();
		setVariableValue(variableMap, srcVarName, "src_var");
		setVariableValue(variableMap, tarVarName, "tar_var");

	}

	private void setVariableValue(Map<String, Object> variableMap, Object varName, String fieldKey) {
		// A name not found among the flow's variables clears the field instead of keeping a stale
		// choice.
		if (variableMap.containsKey(varName))// 更改后在新的数据集成方案中:判断原有的变量是否在里面：包含则回显;否则清空显示
			getModel().setValue(fieldKey, varName);

		else
			getModel().setValue(fieldKey, null);
		getView().updateView(fieldKey);
	}

	/**
	 * Queries the current flow's variables for one whose var_type equals schemaId and returns the
	 * first match's var_name.
	 */
	private Object getVariableName(long schemaId) {
		Object workFlowId = getView().getFormShowParameter().getCustomParams().get("flow"); // 流程id
		QFilter qFilter1 = new QFilter("id", "in", workFlowId);

		QFilter qFilter2 = new QFilter("variables.var_type", "=", schemaId);

		DynamicObjectCollection result = QueryServiceHelper.query("isc_service_flow", "variables.var_name",
				new QFilter[] { qFilter1, qFilter2 });
		// With no match the empty result collection itself is returned; it is never a key of the
		// variable map, so setVariableValue clears the field.
		return result.size() < 1 ? result : result.get(0).get("variables.var_name");

	}

	// 根据是否已选值显示或隐藏查看按钮
	private void isShowInfoButton() {
		Object dc = getModel().getValue(DATA_COPY);
		Object sv = getModel().getValue("src_var");
		Object tv = getModel().getValue("tar_var");

		if (ObjectUtils.isEmpty(dc)) {
			getView().setVisible(false, VECTORAP_1);
		} else {
			getView().setVisible(true, VECTORAP_1);
		}

		if (ObjectUtils.isEmpty(sv))
			getView().setVisible(false, VECTORAP_2);
		else
			getView().setVisible(true, VECTORAP_2);

		if (ObjectUtils.isEmpty(tv))
			getView().setVisible(false, VECTORAP_3);
		else
			getView().setVisible(true, VECTORAP_3);
	}

}
