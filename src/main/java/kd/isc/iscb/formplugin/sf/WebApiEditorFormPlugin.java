/*
 * Edits the configuration of a web API call step. It reads a saved configuration from the form's
 * custom parameters and fills four grids: URL parameters, request headers, request body and
 * response body. The user can bind variables or retry scripts, and on the "returndata" operation
 * the grids are packed back into the same parameter map and returned to the parent. When the form
 * is editable and an API alias is set, the rows come from the API definition looked up by alias,
 * and saved user edits are laid over the rows that are left open. When the form is not editable,
 * the rows come straight from the saved maps and the view is switched to view status. The custom
 * parameter map is the state shared between opening (beforeBindData and the setX methods) and
 * closing (setReturnData).
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Implements ClickListener so that the controls registered in registerListener are routed to
 * click.
 */
public class WebApiEditorFormPlugin extends AbstractFormPlugin implements Const, ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Each key here is dispatched in click: "view" opens the API definition, the four variable
		// columns open the variable picker, and the two wait keys open the retry script editor.
		addClickListeners("view", "param_var", "header_var", "body_var", "resp_body_var", "wait_for_premise",
				"wait_for_on_failed");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The custom parameters hold the saved step under "webapi_config"; the retry settings and
		// a fallback title sit at the top level, which is where setReturnData writes them.
		Map<String, Object> params = (Map<String, Object>) getView().getFormShowParameter().getCustomParams();
		Map<String, Object> webapiConfig = (Map<String, Object>) params.get("webapi_config");
		// Using an empty map lets the later lookups return null instead of failing, so a fresh
		// step starts with no alias and the top-level title.
		if (webapiConfig == null) {// 如果webapi没有配置得到空map
			webapiConfig = Collections.emptyMap();
			getModel().setValue("title", params.get("title"));
		} else {
			getModel().setValue("title", webapiConfig.get("title"));
		}

		String alias = D.s(webapiConfig.get("webapi"));

		getModel().setValue("webapi", alias);

		// These three values are read from the top-level parameters, not from webapi_config,
		// because setReturnData stores them there.
		getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));

		// The combo gets its options before the grids are filled, so the alias set above can match
		// one of the listed APIs.
		setCombo();
		setEntries(webapiConfig, alias);
	}

	/**
	 * Chooses where the grid rows come from: the API definition when editable with an alias, the
	 * saved maps when read-only. An editable form with no alias is left with empty grids.
	 */
	private void setEntries(Map<String, Object> params, String alias) {
		if (isEditable() && !StringUtil.isEmpty(alias)) {
			DynamicObject obj = EditorUtil.getObjByAlias(this, "isc_apic_webapi", alias);
			setEditableInputEntry(obj);

			setEditableOutputEntry(obj);
		} else if (!isEditable()) {
			setInstInputEntry(params);

			setInstOutputEntry(params);

			getView().setStatus(OperationStatus.VIEW);
		}
	}

	/**
	 * Rebuilds the three request grids from the saved maps. Each map is keyed by field name and
	 * holds the column values under the same keys that collectInputParamsReturnData writes. Rows
	 * appear in the map's iteration order.
	 */
	@SuppressWarnings("unchecked")
	private void setInstInputEntry(Map<String, Object> params) {
		Map<String, Map<String, Object>> urlParams = (Map<String, Map<String, Object>>) params.get("urlParams");
		if (urlParams == null) {
			urlParams = Collections.emptyMap();
		}

		DynamicObjectCollection urlParamsEntry = this.getModel().getEntryEntity("url_params");
		// Clearing first keeps rows from being added twice when the form's data is bound again.
		urlParamsEntry.clear();
		for (Map.Entry<String, Map<String, Object>> param : urlParams.entrySet()) {
			DynamicObject item = urlParamsEntry.addNew();
			item.set("param_name", param.getKey());
			item.set("param_desc", param.getValue().get("param_desc"));
			item.set("param_fixed_value", param.getValue().get("param_fixed_value"));
			item.set("param_var", param.getValue().get("param_var"));
			item.set("param_need", param.getValue().get("param_need"));
		}

		Map<String, Map<String, Object>> reqHeader = (Map<String, Map<String, Object>>) params.get("reqHeader");
		if (reqHeader == null) {
			reqHeader = Collections.emptyMap();
		}
		DynamicObjectCollection reqHeaderEntry = this.getModel().getEntryEntity("req_header");
		reqHeaderEntry.clear();
		for (Map.Entry<String, Map<String, Object>> param : reqHeader.entrySet()) {
			DynamicObject item = reqHeaderEntry.addNew();
			item.set("header_name", param.getKey());
			item.set("header_desc", param.getValue().get("header_desc"));
			item.set("header_fixed_value", param.getValue().get("header_fixed_value"));
			item.set("header_var", param.getValue().get("header_var"));
			item.set("header_need", param.getValue().get("header_need"));
		}

		Map<String, Map<String, Object>> reqBody = (Map<String, Map<String, Object>>) params.get("reqBody");
		if (reqBody == null) {
			reqBody = Collections.emptyMap();
		}
		DynamicObjectCollection reqBodyEntry = this.getModel().getEntryEntity("req_body");
		reqBodyEntry.clear();
		for (Map.Entry<String, Map<String, Object>> param : reqBody.entrySet()) {
			DynamicObject item = reqBodyEntry.addNew();
			item.set("body_name", param.getKey());
			item.set("body_data_type", param.getValue().get("body_data_type"));
			item.set("body_desc", param.getValue().get("body_desc"));
			item.set("body_fixed_value", param.getValue().get("body_fixed_value"));
			item.set("body_var", param.getValue().get("body_var"));
			item.set("body_is_array", param.getValue().get("body_is_array"));
			item.set("body_required", param.getValue().get("body_required"));
		}
	}

	/**
	 * Rebuilds the response grid from the saved "respBody" map, one row per key, in the same way
	 * as the request grids.
	 */
	@SuppressWarnings("unchecked")
	private void setInstOutputEntry(Map<String, Object> params) {
		Map<String, Map<String, Object>> respBody = (Map<String, Map<String, Object>>) params.get("respBody");
		if (respBody == null) {
			respBody = Collections.emptyMap();
		}
		DynamicObjectCollection respBodyEntry = this.getModel().getEntryEntity("resp_body");
		respBodyEntry.clear();
		for (Map.Entry<String, Map<String, Object>> param : respBody.entrySet()) {
			DynamicObject item = respBodyEntry.addNew();
			item.set("resp_body_name", param.getKey());
			item.set("resp_body_data_type", param.getValue().get("resp_body_data_type"));
			item.set("resp_body_desc", param.getValue().get("resp_body_desc"));
			item.set("resp_body_var", param.getValue().get("resp_body_var"));
		}
	}

	/**
	 * Fills the "webapi" drop-down with the options EditorUtil builds for the isc_apic_webapi
	 * entity.
	 */
	private void setCombo() {
		List<ComboItem> items = EditorUtil.getComboItems(this, "isc_apic_webapi");
		ComboEdit combo = (ComboEdit) getView().getControl("webapi");
		combo.setComboItems(items);
	}

	private boolean isEditable() {
		return D.x(getView().getFormShowParameter().getCustomParam("editable"));
	}

	/**
	 * Only a change to "webapi" is handled. Choosing an API rebuilds all four grids from its
	 * definition, and clearing the choice empties them.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		String newValue = D.s(e.getChangeSet()[0].getNewValue());
		if ("webapi".equals(name)) {
			if (newValue != null) {
				DynamicObject obj = EditorUtil.getObjByAlias(this, "isc_apic_webapi", newValue);
				setEditableInputEntry(obj);
				setEditableOutputEntry(obj);
			} else {
				// These collections are cleared directly on the data entity, so the whole view is
				// refreshed afterwards to show the empty grids.
				DynamicObjectCollection urlParams = getModel().getDataEntity(true)
						.getDynamicObjectCollection("url_params");
				DynamicObjectCollection reqHeader = getModel().getDataEntity(true)
						.getDynamicObjectCollection("req_header");
				DynamicObjectCollection reqBody = getModel().getDataEntity(true)
						.getDynamicObjectCollection("req_body");
				DynamicObjectCollection respBody = getModel().getDataEntity(true)
						.getDynamicObjectCollection("resp_body");
				urlParams.clear();
				reqHeader.clear();
				reqBody.clear();
				respBody.clear();
				getView().updateView();
			}
		}
	}

	/**
	 * Clears the three request grids, refills them from the definition's URL, header and body
	 * sub-entries, and then refreshes each grid so the client shows the new rows.
	 */
	private void setEditableInputEntry(DynamicObject obj) {

		DynamicObjectCollection urlParams = getModel().getDataEntity(true)
				.getDynamicObjectCollection("url_params");
		DynamicObjectCollection reqHeader = getModel().getDataEntity(true)
				.getDynamicObjectCollection("req_header");
		DynamicObjectCollection reqBody = getModel().getDataEntity(true).getDynamicObjectCollection("req_body");
		urlParams.clear();
		reqHeader.clear();
		reqBody.clear();
		DynamicObjectCollection webUrlParams = obj.getDynamicObjectCollection("web_url_params");
		DynamicObjectCollection webReqHeader = obj.getDynamicObjectCollection("web_req_header");
		DynamicObjectCollection webReqBody = obj.getDynamicObjectCollection("web_req_body");
		setUrlParams(urlParams, webUrlParams);
		setReqHeader(reqHeader, webReqHeader);
		setReqBody(reqBody, webReqBody);
		getView().updateView("url_params");
		getView().updateView("req_header");
		getView().updateView("req_body");
	}

	/**
	 * Turns each definition row into one grid row. A value preset in the definition locks the row:
	 * a value starting with "$" goes to param_var, anything else goes to param_fixed_value, and
	 * both cells are disabled. For example, "$orderNo" becomes a locked variable row. With no
	 * preset value, param_need is true and any earlier user input for that parameter name is
	 * restored from the saved "urlParams" map.
	 */
	@SuppressWarnings("unchecked")
	private void setUrlParams(DynamicObjectCollection urlParams, DynamicObjectCollection webUrlParams) {
		Map<String, Object> webapiConfig = (Map<String, Object>) getView().getFormShowParameter()
				.getCustomParam("webapi_config");
		Map<String, Map<String, Object>> editedData = null;
		if (webapiConfig != null) {// 如果配置了读取完它，如果不读取完它为null，直接填充webapi
			editedData = (Map<String, Map<String, Object>>) webapiConfig.get("urlParams");
		}
		// i is the grid row index used for styling; every source row adds exactly one grid row, so
		// i stays in step with the grid.
		int i = 0;
		for (DynamicObject src : webUrlParams) {
			DynamicObject tar = (DynamicObject) urlParams.addNew();
			String name = D.s(src.get("url_param_name"));
			tar.set("param_name", name);
			tar.set("param_desc", src.get("url_param_desc"));

			String srcUrlParamValue = D.s(src.get("url_param_value"));
			tar.set("param_need", srcUrlParamValue == null);
			if (srcUrlParamValue != null) {

				if (srcUrlParamValue.startsWith("$")) {
					tar.set("param_var", srcUrlParamValue);
				} else {
					tar.set("param_fixed_value", srcUrlParamValue);
				}
				setEntryRowDisabled("url_params", i, new String[] { "param_var", "param_fixed_value" });
			} else {
				if (editedData != null) {
					Map<String, Object> paramMap = (Map<String, Object>) editedData.get(name);
					if (paramMap != null) {
						tar.set("param_var", paramMap.get("param_var"));
						tar.set("param_fixed_value", paramMap.get("param_fixed_value"));
					}
				}

			}
			i++;
		}
	}

	/**
	 * Disables each listed cell on row i and sends a client-side row style that paints that grid
	 * row grey, so locked rows stand out.
	 */
	private void setEntryRowDisabled(String entryName, int i, String[] fields) {
		for (String f : fields) {
			getView().setEnable(Boolean.valueOf(false), i, new String[] { f });
		}
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		ClientActions.createRowStyleBuilder().setRows(new int[] { i }).setBackColor("#F5F5F5").buildStyle().build()
				.invokeControlMethod(proxy, entryName);
	}

	/**
	 * Works the same way as setUrlParams for headers: "$" values become variables, other preset
	 * values become fixed values, and rows without a preset value are marked as needed and get
	 * their saved edits back.
	 */
	@SuppressWarnings("unchecked")
	private void setReqHeader(DynamicObjectCollection reqHeader, DynamicObjectCollection webReqHeader) {
		Map<String, Object> webapiConfig = (Map<String, Object>) getView().getFormShowParameter()
				.getCustomParam("webapi_config");
		Map<String, Map<String, Object>> editedData = null;
		if (webapiConfig != null) {
			editedData = (Map<String, Map<String, Object>>) webapiConfig.get("reqHeader");
		}
		int i = 0;
		for (DynamicObject src : webReqHeader) {
			DynamicObject tar = (DynamicObject) reqHeader.addNew();
			String name = D.s(src.get("req_h_param_name"));
			tar.set("header_name", name);
			tar.set("header_desc", src.get("req_h_param_desc"));
			String srcHeadParamValue = D.s(src.get("req_h_param_value"));
			tar.set("header_need", srcHeadParamValue == null);
			if (srcHeadParamValue != null) {

				if (srcHeadParamValue.startsWith("$")) {
					tar.set("header_var", srcHeadParamValue);
				} else {
					tar.set("header_fixed_value", srcHeadParamValue);
				}
				setEntryRowDisabled("req_header", i, new String[] { "header_var", "header_fixed_value" });
			} else {
				if (editedData != null) {
					Map<String, Object> paramMap = (Map<String, Object>) editedData.get(name);
					if (paramMap != null) {
						tar.set("header_var", paramMap.get("header_var"));
						tar.set("header_fixed_value", paramMap.get("header_fixed_value"));
					}
				}
			}
			i++;
		}
	}

	/**
	 * Like setUrlParams, but only top-level body fields (pid 0) are listed and nested children are
	 * skipped. There is no need flag here; body_required is copied from the definition instead.
	 */
	@SuppressWarnings("unchecked")
	private void setReqBody(DynamicObjectCollection reqBody, DynamicObjectCollection webReqBody) {
		Map<String, Object> webapiConfig = (Map<String, Object>) getView().getFormShowParameter()
				.getCustomParam("webapi_config");
		Map<String, Map<String, Object>> editedData = null;
		if (webapiConfig != null) {
			editedData = (Map<String, Map<String, Object>>) webapiConfig.get("reqBody");
		}
		int i = 0;
		for (DynamicObject src : webReqBody) {
			// Skipped children do not advance i, so i stays equal to the grid row index. For
			// example, source rows top, child, top become grid rows 0 and 1.
			if (D.l(src.get("pid")) != 0L) {
				continue;
			}
			DynamicObject tar = (DynamicObject) reqBody.addNew();
			String name = D.s(src.get("req_b_param_name"));
			tar.set("body_name", name);
			tar.set("body_desc", src.get("req_b_param_desc"));
			tar.set("body_data_type", src.get("req_b_param_type"));
			tar.set("body_is_array", src.get("req_b_param_is_array"));
			tar.set("body_required", src.get("req_b_param_required"));

			String srcValue = D.s(src.get("req_b_param_value"));
			if (srcValue != null) {

				if (srcValue.startsWith("$")) {
					tar.set("body_var", srcValue);
				} else {
					tar.set("body_fixed_value", srcValue);
				}
				setEntryRowDisabled("req_body", i, new String[] { "body_var", "body_fixed_value" });
			} else {
				if (editedData != null) {
					Map<String, Object> paramMap = (Map<String, Object>) editedData.get(name);
					if (paramMap != null) {
						tar.set("body_var", paramMap.get("body_var"));
						tar.set("body_fixed_value", paramMap.get("body_fixed_value"));
					}
				}
			}
			i++;
		}
	}

	/**
	 * Builds the response grid. If the definition formats its result, each top-level response
	 * field becomes a row. Otherwise a single "$result" string row stands for the raw result. In
	 * both cases the saved variable binding is restored by name.
	 */
	@SuppressWarnings("unchecked")
	private void setEditableOutputEntry(DynamicObject obj) {
		Map<String, Object> webapiConfig = (Map<String, Object>) getView().getFormShowParameter()
				.getCustomParam("webapi_config");
		Map<String, Map<String, Object>> editedData = null;
		if (webapiConfig != null) {
			editedData = (Map<String, Map<String, Object>>) webapiConfig.get("respBody");
		}
		DynamicObjectCollection respBody = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("resp_body");
		respBody.clear();
		// need_format_result decides the layout, so switching it in the definition changes between
		// field rows and the single raw row.
		if (D.x(obj.get("need_format_result"))) {
			DynamicObjectCollection webRespBody = obj.getDynamicObjectCollection("web_resp_body");
			for (DynamicObject src : webRespBody) {
				if (D.l(src.get("pid")) != 0L) {
					continue;
				}
				DynamicObject tar = (DynamicObject) respBody.addNew();
				String name = D.s(src.get("resp_b_param_name"));
				tar.set("resp_body_name", name);
				tar.set("resp_body_data_type", src.get("resp_b_param_type"));
				tar.set("resp_body_desc", src.get("resp_b_param_desc"));

				if (editedData != null) {
					Map<String, Object> paramMap = (Map<String, Object>) editedData.get(name);
					if (paramMap != null) {
						tar.set("resp_body_var", paramMap.get("resp_body_var"));
					}
				}
			}
		} else {
			DynamicObject tar = (DynamicObject) respBody.addNew();
			// "$result" is also the key that collectOutputParamsReturnData saves this row under,
			// which is how the lookup below finds its binding again.
			tar.set("resp_body_name", "$result");
			tar.set("resp_body_data_type", "string");
			tar.set("resp_body_desc",
					ResManager.loadKDString("api接口返回的原始结果", "WebApiEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));

			if (editedData != null) {
				Map<String, Object> paramMap = (Map<String, Object>) editedData.get("$result");
				if (paramMap != null) {
					tar.set("resp_body_var", paramMap.get("resp_body_var"));
				}
			}

		}
		getView().updateView("resp_body");
	}

	/**
	 * Any exception thrown by a handler, including the business exception from openWebapiForm, is
	 * shown as a tip instead of being passed on.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		try {
			if ("view".equals(key)) {
				openWebapiForm();
			} else if (Arrays.asList(new String[] { "param_var", "header_var", "body_var", "resp_body_var" })
					.contains(key)) {
				EditorUtil.selectVariableProperty(this, key);
			} else if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)) {
				// The control key is passed as the action id, so closedCallBack can route the
				// script editor's result back to the same field.
				ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
			}
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Opens the selected API definition by its id. With no alias chosen it throws an
	 * IscBizException, which click turns into a tip.
	 */
	private void openWebapiForm() {
		String alias = D.s(getModel().getValue("webapi"));
		if (StringUtil.isEmpty(alias)) {
			throw new IscBizException(
					ResManager.loadKDString("请选择一个webapi", "WebApiEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		}
		long id = EditorUtil.getIdByAlias(this, alias);
		EditorUtil.showView(this, "isc_apic_webapi", id, null);
	}

	/**
	 * "get_property" comes back from the variable picker opened by
	 * EditorUtil.selectVariableProperty; the two wait actions come back from the retry script
	 * editor.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("get_property".equals(action)) {// 引用外部参数返回事件
			EditorUtil.setReturnDataAfterChosedVar(getModel(), evt);
		} else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
		}
	}

	/**
	 * A read-only form closes after any operation. An editable one closes only after a successful
	 * "returndata", once the data has been handed to the parent.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		try {
			if (!isEditable()) {
				getView().close();
				return;
			}
			if ("returndata".equals(evt.getOperateKey()) && evt.getOperationResult() != null) {
				if (evt.getOperationResult().isSuccess()) {
					setReturnData();
					getView().close();
				}
			}
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
		}

	}

	/**
	 * Packs the step into a map that has the same shape beforeBindData reads: title, alias,
	 * description, id and the four grid maps. The map is stored into the form's own custom
	 * parameter map, which is returned whole, so the parent gets the incoming parameters with
	 * these keys replaced.
	 */
	private void setReturnData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", getModel().getValue("title"));
		String alias = D.s(getModel().getValue("webapi"));
		params.put("webapi", alias);
		params.put("description", EditorUtil.getDescByAlias(this, alias));
		params.put("webapiId", EditorUtil.getIdByAlias(this, alias));
		collectInputParamsReturnData(params);
		collectOutputParamsReturnData(params);

		// The retry settings are written at the top level, not inside webapi_config, which matches
		// where beforeBindData reads them.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		customParams.put("webapi_config", params);
		customParams.put("title", getModel().getValue("title"));
		customParams.put("save_state_on_success", getModel().getValue("save_state_on_success"));
		customParams.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
		customParams.put("wait_for_premise", getModel().getValue("wait_for_premise"));
		getView().returnDataToParent(customParams);
	}

	/**
	 * Turns each request grid into an ordered map of row name to column values. If two rows share
	 * a name, the later row's values overwrite the earlier ones.
	 */
	private void collectInputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection urlParams = getModel().getDataEntity(true)
				.getDynamicObjectCollection("url_params");
		DynamicObjectCollection reqHeader = getModel().getDataEntity(true)
				.getDynamicObjectCollection("req_header");
		DynamicObjectCollection reqBody = getModel().getDataEntity(true)
				.getDynamicObjectCollection("req_body");

		// LinkedHashMap keeps the grid row order, so reopening the form lists the rows in the same
		// order.
		Map<String, Object> urlParamsMap = new LinkedHashMap<String, Object>(urlParams.size());
		for (DynamicObject i : urlParams) {
			Map<String, Object> line = new HashMap<String, Object>(4);
			line.put("param_desc", i.get("param_desc"));
			line.put("param_fixed_value", i.get("param_fixed_value"));
			line.put("param_var", i.get("param_var"));
			line.put("param_need", i.get("param_need"));

			urlParamsMap.put(i.getString("param_name"), line);
		}

		Map<String, Object> reqHeaderMap = new LinkedHashMap<String, Object>(reqHeader.size());
		for (DynamicObject i : reqHeader) {
			Map<String, Object> line = new HashMap<String, Object>(4);
			line.put("header_desc", i.get("header_desc"));
			line.put("header_fixed_value", i.get("header_fixed_value"));
			line.put("header_var", i.get("header_var"));
			line.put("header_need", i.get("header_need"));

			reqHeaderMap.put(i.getString("header_name"), line);
		}

		Map<String, Object> reqBodyMap = new LinkedHashMap<String, Object>(reqBody.size());
		for (DynamicObject i : reqBody) {
			Map<String, Object> line = new HashMap<String, Object>(7);
			line.put("body_data_type", i.get("body_data_type"));
			line.put("body_desc", i.get("body_desc"));
			line.put("body_fixed_value", i.get("body_fixed_value"));
			line.put("body_var", i.get("body_var"));
			line.put("body_is_array", i.get("body_is_array"));
			line.put("body_required", i.get("body_required"));

			reqBodyMap.put(i.getString("body_name"), line);
		}
		params.put("urlParams", urlParamsMap);
		params.put("reqHeader", reqHeaderMap);
		params.put("reqBody", reqBodyMap);
	}

	/**
	 * Packs the response grid in the same way, keyed by resp_body_name, including the "$result"
	 * row when the raw result is used.
	 */
	private void collectOutputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection respBody = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("resp_body");
		Map<String, Object> respBodyMap = new LinkedHashMap<String, Object>(respBody.size());
		for (DynamicObject i : respBody) {
			Map<String, Object> line = new HashMap<String, Object>(3);
			line.put("resp_body_data_type", i.get("resp_body_data_type"));
			line.put("resp_body_desc", i.get("resp_body_desc"));
			line.put("resp_body_var", i.get("resp_body_var"));

			respBodyMap.put(i.getString("resp_body_name"), line);
		}
		params.put("respBody", respBodyMap);
	}

}
