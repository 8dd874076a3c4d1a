/*
 * Edits a message-start node: the mq_subscriber and variables_value combos are filled from a
 * service flow. The subscriber choices come from resources of category isc_mq_subscriber, and the
 * variable choices from variables of category isc_metadata_schema. The flow is loaded from the
 * cache by the "flow" id, or else through the released definition's JSON. A previous selection
 * carried in the custom params is reselected when still offered. The resolved flow id goes into
 * the page cache, and the two view buttons use it to map the chosen alias back to a record id and
 * open that record. On OK the edited fields are written into the same params map and returned to
 * the parent.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class MessageStarterNodeEditorPlugin
	extends
	AbstractFormPlugin
	implements
	Const {
	/* id */
	private static final String VIEW_SUBSCRIBER = "view_subscriber";
	/**
	 * Keys of the two view buttons, registered in registerListener and handled in click.
	 */
	private static final String VIEW_VARIABLE = "view_var";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners(VIEW_SUBSCRIBER, VIEW_VARIABLE);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// Only an explicit false makes the form read-only; a missing flag leaves it editable.
		if (params.get("editable") != null && !(Boolean) params.get("editable")) {
			getView().setStatus(OperationStatus.VIEW);
		}

		Object flowId = params.get("flow");
		// The cached flow is tried first; the release path below loads records directly instead.
		DynamicObject flow = DynamicObjectCacheProxy.getById(D.l(flowId),
						"isc_service_flow");
		if (flow != null) {
			reSetSubscriber(flow, "isc_mq_subscriber", params.get("mq_subscriber"));
			reSetVariablesValue(flow, params.get("variables_value"));
		} else if (params.get("released_id") != null) {
			DynamicObject releaseDefine = BusinessDataServiceHelper.loadSingle(
							params.get("released_id"), "isc_service_flow_r");
			String defineJson = releaseDefine.getString("define_json_tag");
			Map<String, Object> map = (Map<String, Object>) Json.toObject(
							defineJson);
			flowId = map.get("flow_id");
			DynamicObject flowDefine = BusinessDataServiceHelper.loadSingle(flowId,
							"isc_service_flow");
			reSetSubscriber(flowDefine, "isc_mq_subscriber",
							params.get("mq_subscriber"));
			reSetVariablesValue(flowDefine, params.get("variables_value"));
		}
		// Stored as a string for getFromSubscriberId and getFromVariableId, which parse it back
		// with D.l.
		getPageCache().put("flow_id", D.s(flowId));
		getModel().setValue("title", params.get("title"));

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operateKey = evt.getOperateKey();
		if ("btnok".equals(operateKey)) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			// Editable mode returns data only on a successful operation; read-only mode just
			// closes on OK.
			if (params.get("editable") == null || D.x(params.get("editable"))) {
				if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
					try {
						clickOkBtn(params);
					} catch (Exception e) {
						// Failures are shown as a tip and the dialog stays open.
						getView().showTipNotification(e.getMessage());
					}
				}
			} else {
				getView().close();
			}
		}
	}

	private void clickOkBtn(Map<String, Object> params) {
		IDataModel model = getModel();
		// Writes into the same custom params map and returns it whole, so keys such as flow and
		// editable go back unchanged.
		params.put("title", model.getValue("title"));
		params.put("mq_subscriber", model.getValue("mq_subscriber"));
		params.put("variables_value", model.getValue("variables_value"));
		getView().returnDataToParent(params);
		getView().close();

	}

	/**
	 * Offers only isc_metadata_schema variables. Each item stores var_name as its value, and its
	 * caption comes from Util.getVarOrResName with the type name.
	 */
	private void reSetVariablesValue(DynamicObject flow, Object selected) {
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		Object existed = null;
		List<ComboItem> items = new ArrayList<ComboItem>(variables.size());

		for (DynamicObject variable : variables) {
			if ("isc_metadata_schema".equals(variable.get("var_category"))) {
				String varName = variable.getString("var_name");
				String varDesc = variable.getString("var_type.name");

				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
				item.setValue(varName);
				items.add(item);
				// The old choice is kept only if it is still offered; e.g. a stored "order" with
				// no such variable leaves existed null and clears the field.
				if (varName.equals(selected)) {
					existed = selected;
				}
			}
		}

		ComboEdit combo = this.getView().getControl("variables_value");
		combo.setComboItems(items);
		// Set after the items are installed so the value matches an offered item.
		getModel().setValue("variables_value", existed);
	}

	/**
	 * resFormId filters by res_category; the only caller passes isc_mq_subscriber.
	 */
	private void reSetSubscriber(DynamicObject flow, String resFormId,
			Object selected) {
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		List<ComboItem> items = new ArrayList<ComboItem>(resources.size());
		Object existed = null;

		for (DynamicObject resource : resources) {
			if (resFormId.equals(D.s(resource.get("res_category")))) {
				String resAlias = D.s(resource.get("res_alias"));
				String resName = D.s(resource.get("res_ref.name"));

				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
				item.setValue(resAlias);
				items.add(item);

				// The same rule applies: a stale alias is cleared, not kept.
				if (resAlias.equals(selected)) {
					existed = selected;
				}
			}
		}

		ComboEdit combo = this.getView().getControl("mq_subscriber");
		combo.setComboItems(items);
		getModel().setValue("mq_subscriber", existed);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		if (VIEW_VARIABLE.equals(key)) {
			String value = D.s(getModel().getValue("variables_value"));
			if (StringUtil.isEmpty(value)) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择赋值变量！",
										"MessageStarterNodeEditorPlugin_0",
										"isc-iscb-platform-formplugin",
										new Object[0]));
			} else {
				// Resolves the chosen name to the id of its var_type record; 0 is returned when
				// nothing matches.
				long id = getFromVariableId(value);
				FormOpener.showView(this, "isc_metadata_schema", id);
			}
		}
		// A separate if, so each key is tested on every click.
		if (VIEW_SUBSCRIBER.equals(key)) {
			String value = D.s(getModel().getValue("mq_subscriber"));
			if (StringUtil.isEmpty(value)) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择消息订阅主题!",
										"MessageStarterNodeEditorPlugin_1",
										"isc-iscb-platform-formplugin",
										new Object[0]));
			} else {
				long id = getFromSubscriberId(value);
				FormOpener.showView(this, "isc_mq_subscriber", id);
			}
		}

	}

	/**
	 * Reloads the flow through the cache using the cached flow id and returns the primary key of
	 * the first subscriber resource whose alias matches, or 0L.
	 */
	private long getFromSubscriberId(String aliasName) {
		long flowId = D.l(getPageCache().get("flow_id"));
		DynamicObject flow = DynamicObjectCacheProxy.getById(flowId,
						"isc_service_flow");
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");

		for (DynamicObject res : resources) {
			if ("isc_mq_subscriber".equals(D.s(res.get("res_category")))) {
				if (aliasName.equals(D.s(res.get("res_alias")))) {
					DynamicObject subscriberTmp = res.getDynamicObject("res_ref");

					return D.l(subscriberTmp.getPkValue());
				}
			}
		}

		return 0L;
	}

	/**
	 * Works like getFromSubscriberId, but over variables, matching var_name and returning the
	 * var_type primary key.
	 */
	private long getFromVariableId(String aliasName) {
		long flowId = D.l(getPageCache().get("flow_id"));
		DynamicObject flow = DynamicObjectCacheProxy.getById(flowId,
						"isc_service_flow");
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("variables");

		for (DynamicObject res : resources) {
			if ("isc_metadata_schema".equals(D.s(res.get("var_category")))) {
				if (aliasName.equals(D.s(res.get("var_name")))) {
					DynamicObject varTmp = res.getDynamicObject("var_type");
					return D.l(varTmp.getPkValue());
				}
			}
		}

		return 0L;
	}
}
