/*
 * Backs a dialog that edits the settings of a data-copy step in a service flow, using the opener's
 * custom parameters as input and returning the edited values to the parent. Before binding, it
 * fills a schema combo from the flow's resources of the chosen schema type. In editable mode these
 * come from the stored flow record, and saved parameter mappings are merged with the schema's
 * current parameters. In view mode they come from the released flow, and the saved rows are shown
 * unchanged. Click, double-click and callback handlers fill fields from selector forms. After the
 * returndata operation succeeds, the params or filters are checked and everything is packed back
 * into the custom parameter map.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * Listens to cell clicks so that double-clicks on the filter grid and the parameter grid can open
 * selector forms.
 */
public class DataCopyEditorFormPlugin extends AbstractFormPlugin implements Const, CellClickListener {
	private static final String GET_PROPERTY = "get_property";
	private static final String PARAMS_DATA_TYPE = "params_data_type";
	private static final String PARAMS_LABEL = "params_label";
	private static final String PARAMS_VAR_FIXED = "params_var_fixed";
	private static final String PARAMS_VAR = "params_var";
	private static final String PARAMS_NAME = "params_name";
	private static final String PARAM_ENTRIES = "param_entries";
	private static final String SCHEMA = "schema";
	private static final String FILTERS = "filters";
	private static final String SCHEMA_TYPE = "schema_type";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String FILTER_ENTRY = "filter_entries";
	/**
	 * Variable fields whose click opens the variable selector; the same keys are registered as
	 * click targets and written back in returnData.
	 */
	private static final Set<String> CTL = new HashSet<>(Arrays.asList("src_var", "tar_var", "execution_var", "state_var"));

	/**
	 * In editable mode the "flow" parameter loads the flow record used to build the schema list;
	 * otherwise the form is set to view status and built from the released flow. setControlValue
	 * runs in both branches, so the top fields are filled either way.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));

        if(editable){
            String flowId = D.s(params.get("flow"));
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");

            String schemaType = D.s(params.get(SCHEMA_TYPE));
            // Default schema type, so loadSchema's null check is not reached from this path, only
            // from propertyChanged.
            if(schemaType == null)
                schemaType = "isc_data_copy_trigger";

            loadSchema(flow, schemaType, params);
        }else{
            getView().setStatus(OperationStatus.VIEW);
            viewSchema(params);
        }
        setControlValue(params);
	}

    /**
     * When no filter_type was saved it is inferred: two param_entries rows and no filter_entries
     * give "params", while anything else, including both lists empty, gives "filters".
     */
    private void setControlValue(Map<String, Object> params) {
        String filterType = D.s(params.get("filter_type"));
        if(filterType == null){
            List<?> param_entries = (List)params.getOrDefault(PARAM_ENTRIES, Collections.emptyList());
            List<?> filter_entries = (List)params.getOrDefault(FILTER_ENTRY, Collections.emptyList());
            if(filter_entries.isEmpty() && !param_entries.isEmpty())
                filterType = "params";
            else
                filterType = "filters";
        }

        getModel().setValue("filter_type", filterType);
        getModel().setValue("title", params.get("title"));
        getModel().setValue("src_var", params.get("src_var"));
        getModel().setValue("tar_var", params.get("tar_var"));
        getModel().setValue("execution_var", params.get("execution_var"));
        getModel().setValue("state_var",  params.get("state_var"));
        getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));

        // Filter rows are loaded after filter_type is set; a null or empty list leaves the grid as
        // it is.
        loadFilters((List<Map<String, Object>>)params.get(FILTER_ENTRY));
    }

    /**
     * Clears the filter grid first so rebinding does not duplicate rows, then copies each map into
     * a new row, skipping keys that have no matching property on the entry type.
     */
    private void loadFilters(List<Map<String, Object>> filters) {
        if(!CollectionUtils.isEmpty(filters)){
            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTRY);
            collection.clear();
            DynamicObjectType type = collection.getDynamicObjectType();
            for (Map<String,Object> map : filters) {
                DynamicObject item = collection.addNew();
                for(Map.Entry<String,Object> entry : map.entrySet()){
                    String key = entry.getKey();
                    if(type.getProperty(key) != null )
                        item.set(key,entry.getValue());
                }
            }
            getView().updateView("filter_type");
        }
    }

    /**
     * Returns early when no schema was saved, leaving the combo without items and the parameter
     * grid unloaded.
     */
    @SuppressWarnings("unchecked")
    private void viewSchema(Map<String, Object> params) {
        Map<String, Object> schema = (Map<String, Object>) params.get(SCHEMA);
        if(schema == null)
            return;

        String schemaType = D.s(params.get(SCHEMA_TYPE));
        // released_id selects the published flow; only values of its "resources" attribute that
        // are Resource instances are used.
        Flow releasedFLow = ServiceFlowParser.getFlow(D.l(params.get("released_id")));
        Map<String, Object> resources = (Map<String, Object>)releasedFLow.getAttribute("resources");

        Map<String, Object> existedSchema = null;
        List<ComboItem> items = new ArrayList<>(resources.size());
        // 由于使用平台发布的方案中，如果方案在引用页面中引用了多次，会出现重复多个，在此去重
        Set<Object> checkRepeatSet = new HashSet<>();
        for (Map.Entry<String, Object> entry : resources.entrySet()) {
            if(!(entry.getValue() instanceof Resource))
                continue;

            Resource r = (Resource)entry.getValue();
            // Skips resources of another entity type, and repeats, because add returns false when
            // an equal Resource was already seen.
            if(!r.getCategory().getEntityType().equals(schemaType) || !checkRepeatSet.add(r))
                continue;

            String resAlias = r.name();
            ComboItem item = new ComboItem();
            String desc = D.s(r.getTitle());
            item.setCaption(new LocaleString(Util.getVarOrResName(desc, resAlias)));
            item.setValue(resAlias);
            items.add(item);

            // A saved schema counts as found only when both the alias and the id match; the loop
            // stops at the first match.
            if(resAlias.equals(schema.get("var")) && r.getId() ==  D.l(schema.get("id"))) {
                existedSchema = new HashMap<>();
                existedSchema.put("var", resAlias);
                existedSchema.put("id", D.s(r.getId()));
                break;
            }
        }

        // The custom parameter is replaced by the matched {var, id} map, or null, and cached;
        // getSelectedSchema later reads it back in view mode.
        getView().getFormShowParameter().setCustomParam("schema", existedSchema);
        getView().cacheFormShowParameter();
        getModel().setValue(SCHEMA, existedSchema != null ? D.s(existedSchema.get("var")) : null);
        getModel().setValue(SCHEMA_TYPE, schemaType);
        ((ComboEdit) getView().getControl(SCHEMA)).setComboItems(items);
        // Saved parameter rows are shown as stored, with no merge against the schema's current
        // parameters.
        loadParams((List<Map<String,Object>>)params.get(PARAM_ENTRIES));
    }

	/**
	 * Replaces the parameter rows with one row per map, copying the five parameter columns; a null
	 * or empty list leaves existing rows untouched, so callers that need an empty grid clear it
	 * themselves.
	 */
	private void loadParams(List<Map<String, Object>> array) {
		if(!CollectionUtils.isEmpty(array)){
			DynamicObjectCollection collection = getEntryCollection();
			collection.clear();
			for (Map<String,Object> map : array) {
				DynamicObject object = collection.addNew();
				object.set(PARAMS_NAME, map.get(PARAMS_NAME));
				object.set(PARAMS_LABEL, map.get(PARAMS_LABEL));
				object.set(PARAMS_DATA_TYPE, map.get(PARAMS_DATA_TYPE));
				object.set(PARAMS_VAR, map.get(PARAMS_VAR));
				object.set(PARAMS_VAR_FIXED, map.get(PARAMS_VAR_FIXED));
			}
	        getView().updateView(ENTRY_ENTITY);
		}
	}

	/**
	 * Lists every flow resource whose res_category equals schemaType as a combo item keyed by its
	 * alias, and looks for the saved schema by alias alone.
	 */
	private void loadSchema(DynamicObject flow, String schemaType, Map<String, Object> params) {
		if(schemaType == null){
			// Reached when a schema type change leaves the field empty; the combo and the grid are
			// left unchanged.
			getView().showTipNotification(ResManager.loadKDString("方案类型不能为空!", "DataCopyEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> schema = (Map<String, Object>) params.get(SCHEMA);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		Map<String, Object> existedSchema = null;
        List<ComboItem> items = new ArrayList<>(resources.size());
		for (DynamicObject resource : resources) {
			if(D.s(resource.get("res_category")).equals(schemaType)){
				Map<String, Object> map = new HashMap<>();
				String resAlias = D.s(resource.get("res_alias"));
	            ComboItem item = new ComboItem();
	            String desc = D.s(resource.get("res_ref.name.zh_CN"));
	            item.setCaption(new LocaleString(Util.getVarOrResName(desc, resAlias)));
	            item.setValue(resAlias);
	            items.add(item);

				map.put("var", resAlias);
				map.put("id", D.s(resource.get("res_ref.id")));
				// The loop does not break, so if several resources share the alias, the last one
				// supplies the id.
				if(schema != null && resAlias.equals(schema.get("var"))) {
					existedSchema = map;
				}
			}
		}

		getModel().setValue(SCHEMA_TYPE, schemaType);
		getModel().setValue(SCHEMA, existedSchema != null ? D.s(existedSchema.get("var")) : null);
        ((ComboEdit) getView().getControl(SCHEMA)).setComboItems(items);

		// Parameters are reloaded only when the saved schema still exists in the flow; otherwise
		// the grid keeps its current rows.
		if(existedSchema != null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> p = (List<Map<String, Object>>)params.get(PARAM_ENTRIES);
			List<Map<String, Object>> existedParamList = p == null ? Collections.emptyList() : p;
			List<Map<String, Object>> paramsList = getParamsList(D.l(existedSchema.get("id")), schemaType);
			refreshParams(existedParamList, paramsList);
		}
	}

	/**
	 * The schema's parameter list decides which rows appear, and saved mappings only supply
	 * values: saved [a→x, c→y] with schema [a, b] gives a→x, b unmapped, and c dropped. If saved
	 * names repeat, the later map wins.
	 */
	private void refreshParams(List<Map<String, Object>> existedParamList, List<Map<String, Object>> schemaParamsList) {
		Map<String, Map<String, Object>> existed = new HashMap<>(existedParamList.size());
		for (Map<String, Object> map : existedParamList) {
			existed.put(D.s(map.get(PARAMS_NAME)), map);
		}
		for (Map<String, Object> map : schemaParamsList) {
			String name = D.s(map.get(PARAMS_NAME));
			Map<String, Object> original = existed.get(name);
			if(original != null) {
				// The maps from getParamsList are changed in place before they are loaded as rows.
				map.put(PARAMS_VAR, original.get(PARAMS_VAR));
				map.put(PARAMS_VAR_FIXED, original.get(PARAMS_VAR_FIXED));
			}
		}

		loadParams(schemaParamsList);
	}

	/**
	 * Dispatches on the clicked control's key; the script fields open their editor only when the
	 * form is editable.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String schema = null;
		boolean editable = D.x(getView().getFormShowParameter().getCustomParam("editable"));

		if(CTL.contains(key)){
			Map<String, Object> param = new HashMap<>();
			param.put("flow_id", getView().getFormShowParameter().getCustomParam("flow"));
			param.put("key", key);
			// The clicked key is passed along so the callback knows which field gets the selected
			// variable.
			FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "DataCopyEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);
		}else if("vectorap".equals(key) && (schema = D.s(getModel().getValue(SCHEMA))) != null) {
			String type = D.s(getModel().getValue(SCHEMA_TYPE));
			Map<String, Object> map = getSelectedSchema(type, schema);
			FormOpener.showView(this, type, map.get("id"));
		}else if(editable && ( "wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)))
			ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);

	}

	/**
	 * The action id tells which child form closed; each branch handles the return data of one
	 * selector.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if(GET_PROPERTY.equals(action)) {
			Object returnData = evt.getReturnData();
			if(returnData instanceof Map) {
				// "key" carries the field key sent when the selector was opened, and full_number
				// is stored in that field.
				String key = D.s(((Map<?, ?>)returnData).get("key"));
				String value = D.s(((Map<?, ?>)returnData).get("full_number"));
				getModel().setValue(key, value);
			}
		}else if("get_filter_column".equals(action)) {
			Object returnData = evt.getReturnData();
			setSelectedFilterColumn(returnData);
		}else if("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action) )
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);

	}

	/**
	 * Ignores anything that is not a Map, such as a dialog closed without a choice.
	 */
	private void setSelectedFilterColumn(Object returnData) {
		if(returnData instanceof Map) {
			Map<?,?> map = (Map<?,?>) returnData;
			getModel().setValue("filter_column", map.get("number"));
			getModel().setValue("filter_label", map.get("name"));
			getView().updateView(FILTER_ENTRY);
		}
	}

	/**
	 * A schema type change reloads the combo using the opener's parameters, so the saved schema is
	 * selected again if its alias exists under the new type.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String prop = e.getProperty().getName();
		if(SCHEMA_TYPE.equals(prop)){
			String flow = D.s(getView().getFormShowParameter().getCustomParam("flow"));
			DynamicObject object = BusinessDataServiceHelper.loadSingle(flow, "isc_service_flow");
			loadSchema(object, D.s(getModel().getValue(SCHEMA_TYPE)), getView().getFormShowParameter().getCustomParams());
		}else if(SCHEMA.equals(prop)) {
			String schemaType = D.s(getModel().getValue(SCHEMA_TYPE));
			String schema = D.s(getModel().getValue(SCHEMA));
			// With either value missing, the parameter grid is emptied, because loadParams alone
			// never clears it.
			if(schema == null || schemaType == null) {
				getEntryCollection().clear();
				getView().updateView(ENTRY_ENTITY);
				return;
			}

			Map<String, Object> map = getSelectedSchema(schemaType, schema);
			List<Map<String, Object>> params = getParamsList(map.get("id"), schemaType);
			// In filters mode a schema without parameters is accepted silently; in params mode the
			// grid is cleared and loadParams with the empty list leaves it empty.
			if(!FILTERS.equals(getModel().getValue("filter_type")) && params.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("该方案没有参数，请重新配置!", "DataCopyEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
				getEntryCollection().clear();
				getView().updateView(ENTRY_ENTITY);
			}
			// Replaces rows with the schema's parameters without merging saved mappings, unlike
			// loadSchema.
			loadParams(params);
		}
	}



	/**
	 * In view mode any operation closes the dialog. In editable mode the checks run after every
	 * operation, but data is returned only after a successful "returndata".
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
        // 检查参数映射是否正确
        // 非编辑状态下，点确定直接关闭
        if(!D.x(getView().getFormShowParameter().getCustomParam("editable"))){
            getView().close();
            return;
        }

        String filterType = D.s(getModel().getValue("filter_type"));
        // Params mode needs at least one parameter row, and filters mode at least one filter row;
        // either failure keeps the dialog open.
        if(!FILTERS.equals(filterType) && getEntryCollection().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("该方案没有参数，请重新配置!", "DataCopyEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }else if(FILTERS.equals(filterType) && getEntryCollection(FILTER_ENTRY).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请配置过滤条件!", "DataCopyEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

		if(evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && evt.getOperateKey().equals("returndata"))
            returnData();
	}

	/**
	 * Writes the edited values into the custom parameter map and hands it to the parent before
	 * closing.
	 */
	private void returnData() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        params.put("title", getModel().getValue("title"));
        params.put("src_var", getModel().getValue("src_var"));
        params.put("tar_var", getModel().getValue("tar_var"));
        params.put("execution_var", getModel().getValue("execution_var"));
        params.put("state_var", getModel().getValue("state_var"));
        String filterType = D.s(getModel().getValue("filter_type"));
        params.put("filter_type", filterType);
        String schemaType = D.s(getModel().getValue(SCHEMA_TYPE));
        params.put(SCHEMA_TYPE, schemaType);
        String schema = D.s(getModel().getValue(SCHEMA));
        // The schema is stored as a map: in editable mode id, name, var and schema_type, or an
        // empty map when the alias is not found; in view mode the cached map set by viewSchema.
        params.put(SCHEMA, getSelectedSchema(schemaType, schema));

        // Only one of filter_entries or param_entries is written, chosen by filter_type.
        if(FILTERS.equals(filterType)){
            DynamicObjectCollection filterEntry = getEntryCollection(FILTER_ENTRY);
            params.put(FILTER_ENTRY, DynamicObjectUtil.objectCollection2List(filterEntry));
        }else{
            DynamicObjectCollection entryEntity = getEntryCollection();
            params.put(PARAM_ENTRIES, DynamicObjectUtil.objectCollection2List(entryEntity));
        }

        params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
        params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
        params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
		getView().returnDataToParent(params);
		getView().close();
	}

	/**
	 * In editable mode the flow is loaded and scanned for the resource whose alias equals var; var
	 * must not be null, since equals is called on it.
	 */
	private Map<String, Object> getSelectedSchema(String schemaType, String var) {
        if(!D.x(getView().getFormShowParameter().getCustomParam("editable")))
            return (Map<String, Object>)getView().getFormShowParameter().getCustomParam(SCHEMA);

		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject res : resources) {
			if(var.equals(D.s(res.get("res_alias")))){
                Map<String, Object> map = new HashMap<>(8);
				map.put("id", res.get("res_ref.id"));
				map.put("name", res.get("res_ref.name.zh_CN"));
				map.put("var", var);
				map.put(SCHEMA_TYPE, schemaType);
				return map;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Returns an empty list for an id that gives 0 or a null type; isc_data_copy keeps its
	 * parameters in param_entries, and any other type in params_entryentity.
	 */
	private List<Map<String, Object>> getParamsList(Object id, String schemaType) {
		if(D.l(id) == 0 || schemaType == null)
			return Collections.emptyList();

		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, schemaType);
		DynamicObjectCollection paramEntries = obj.getDynamicObjectCollection(schemaType.equals("isc_data_copy") ? PARAM_ENTRIES: "params_entryentity");
		return DynamicObjectUtil.objectCollection2List(paramEntries);
	}

	private DynamicObjectCollection getEntryCollection() {
		return getEntryCollection(ENTRY_ENTITY);
	}

	/**
	 * Entry rows are read from the full data entity, so edits made to the returned collection
	 * change the form's model.
	 */
	private DynamicObjectCollection getEntryCollection(String entryEntity) {
		return getModel().getDataEntity(true).getDynamicObjectCollection(entryEntity);
	}

	/**
	 * Registers cell clicks on both grids, clicks on the buttons, script fields, variable fields
	 * and vectorap, and item clicks on the two combos.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		EntryGrid mappingEntries = (EntryGrid) getView().getControl(FILTER_ENTRY);
        mappingEntries.addCellClickListener(this);

        addClickListeners("btnok", "wait_for_premise", "wait_for_on_failed");
		addClickListeners(CTL.toArray(new String[0]));

        addItemClickListeners(SCHEMA_TYPE, SCHEMA);

        addClickListeners("vectorap");


		EntryGrid entries = (EntryGrid) getView().getControl(ENTRY_ENTITY);
		entries.addCellClickListener(this);
        addClickListeners("params_var");
	}


	@Override
	public void cellClick(CellClickEvent event) {
	}

	/**
	 * Only double-clicks act; filter_column opens the metadata property picker, and the two
	 * variable columns open the variable selector.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent event) {
		String fieldKey = event.getFieldKey();
		if("filter_column".equals(fieldKey)){
			selectFilterColumn(event);
		}else if("params_var".equals(fieldKey) || "filter_value_var".equals(fieldKey)){
			selectVariableProperty(fieldKey);
		}
	}

	/**
	 * Reuses the GET_PROPERTY action, so closedCallBack stores the selected full_number under this
	 * field key.
	 */
	private void selectVariableProperty(String fieldKey) {
        Map<String, Object> param = new HashMap<>();
        param.put("flow_id", getView().getFormShowParameter().getCustomParam("flow"));
        param.put("key", fieldKey);
        FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "DataCopyEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);
	}


    /**
     * Needs both a schema and a type; the picker receives the source metadata id, and its result
     * comes back under "get_filter_column".
     */
    private void selectFilterColumn(CellClickEvent event) {
		String schema = D.s(getModel().getValue(SCHEMA));
		String type = D.s(getModel().getValue(SCHEMA_TYPE));
		if(schema == null || type == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择方案类型或者方案!", "DataCopyEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		Map<String, Object> map = getSelectedSchema(type, schema);
		Map<String, Object> param = new HashMap<>();
		param.put("id", getSrcMetaIdBySchema(type, map.get("id")));
		FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "DataCopyEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), param, "get_filter_column");

	}

	/**
	 * Fails the assertion when the schema id gives 0. A trigger is resolved through its
	 * data_copy.id to a data copy, then to that record's source_schema.id. Any other type's id is
	 * treated as a data copy id directly.
	 */
	private Object getSrcMetaIdBySchema(String type, Object id) {
		Assert.isTrue(D.l(id) != 0,  ResManager.loadKDString("获取的方案ID为空!", "DataCopyEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));

		if("isc_data_copy_trigger".equals(type)) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id, type, "data_copy.id");
			return getSrcMetaIdByDataCopy(object.get("data_copy.id"));
		}

		return getSrcMetaIdByDataCopy(id);
	}

	private Object getSrcMetaIdByDataCopy(Object id) {
		DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy", "source_schema.id");
		return object.get("source_schema.id");
	}

}
