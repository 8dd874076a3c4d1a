/*
 * Static helpers for the service-flow editor forms. getFlow loads the isc_service_flow record
 * behind the current form, and each alias lookup walks that record's "resources" entries to find
 * the one whose res_alias matches. The lookups return the referenced name, id, entity type name or
 * category, and most of them throw IscBizException when no alias matches. Each lookup calls
 * getFlow itself, so every call reloads the flow. The remaining helpers open a read-only modal
 * view, fill a one-item combo from show parameters, open the variable selector and copy back its
 * result, check the title, and load type metadata.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class EditorUtil implements Const {
	public static final String RES_ALIAS = "res_alias";
	public static final String RES_REF_NAME = "res_ref.name";
	public static final String RES_CATEGORY = "res_category";
	public static final String RES_REF = "res_ref";

	/**
	 * The "editable" flag chooses the source of the flow: a non-editable form resolves
	 * "released_id" through ServiceFlowParser to the service flow id, while an editable one uses
	 * the "flow" custom parameter directly as the primary key.
	 */
	public static DynamicObject getFlow(AbstractFormPlugin form) {
		Map<String, Object> params = form.getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		if (!editable) {
			long releasedId = D.l(params.get("released_id"));
			long id = ServiceFlowParser.getServiceFlowId(ServiceFlowParser.getFlow(releasedId));
			return BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
		}
		Object flowId = form.getView().getFormShowParameter().getCustomParam("flow");
		return BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
	}

	/**
	 * entityType must be non-null because equals is called on it; the comparison is against the
	 * resource's res_category text.
	 */
	public static boolean resIsEntityType(String entityType, DynamicObject resource) {
		return entityType.equals(D.s(resource.get(RES_CATEGORY)));
	}

	/**
	 * Only resources whose category matches entityType become items, with the alias as value, so
	 * the list may be empty. The list is sized to all resources as an upper bound.
	 */
	public static List<ComboItem> getComboItems(AbstractFormPlugin form, String entityType) {
		DynamicObject flow = getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		List<ComboItem> items = new ArrayList<>(resources.size());
		for (DynamicObject resource : resources) {
			if (resIsEntityType(entityType, resource)) {
				String resAlias = D.s(resource.get(RES_ALIAS));
				String resName = D.s(resource.get(RES_REF_NAME));
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
				item.setValue(resAlias);
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Unlike getIdByAlias and getTypeByAlias, this returns an empty string rather than throwing
	 * when no alias matches.
	 */
	public static String getDescByAlias(AbstractFormPlugin form, String alias) {
		DynamicObject flow = getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resAlias = resource.getString("res_alias");
			if (resAlias.equals(alias)) {
				return D.s(resource.get("res_ref.name"));
			}
		}
		return "";
	}

	/**
	 * The first resource with an equal alias wins, so if two resources share an alias, the earlier
	 * one's referenced id is returned.
	 */
	public static long getIdByAlias(AbstractFormPlugin form, String alias) {
		DynamicObject flow = getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resAlias = resource.getString("res_alias");
			if (resAlias.equals(alias)) {
				return resource.getDynamicObject(RES_REF).getLong("id");
			}
		}
		throw new IscBizException(
				String.format(ResManager.loadKDString("资源中不存在别名为%s的资源", "EditorUtil_4", "isc-iscb-platform-formplugin"), alias));
	}

	/**
	 * Returns the entity type name of the referenced object, which is the form id that showView
	 * and getObjByAlias expect as entityName.
	 */
	public static String getTypeByAlias(AbstractFormPlugin form, String alias) {
		DynamicObject flow = getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resAlias = resource.getString("res_alias");
			if (resAlias.equals(alias)) {
				return resource.getDynamicObject(RES_REF).getDataEntityType().getName();
			}
		}
		throw new IscBizException(
				String.format(ResManager.loadKDString("资源中不存在别名为%s的资源", "EditorUtil_4", "isc-iscb-platform-formplugin"), alias));
	}

	/**
	 * The record opens modal in VIEW status, and closeCallBack receives control when the dialog
	 * closes.
	 */
	public static void showView(AbstractFormPlugin form, String entityName, long id, CloseCallBack closeCallBack) {
		BillShowParameter param = new BillShowParameter();
		param.setFormId(entityName);
		param.setPkId(id);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setStatus(OperationStatus.VIEW);
		param.setCloseCallBack(closeCallBack);
		param.setCustomParam("disable_view_trace", false);
		form.getView().showForm(param);
	}

	/**
	 * key names both the custom parameter holding the variable name and the combo control, while
	 * description names the parameter holding its text. The combo's items are replaced by this
	 * single entry.
	 */
	public static void setInstCombo(AbstractFormPlugin form, String key, String description) {
		String varName = (String) form.getView().getFormShowParameter().getCustomParam(key);
		String desc = (String) form.getView().getFormShowParameter().getCustomParam(description);
		ComboEdit combo = form.getView().getControl(key);
		ComboItem item = new ComboItem();
		item.setCaption(new LocaleString(Util.getVarOrResName(desc, varName)));
		item.setValue(varName);
		combo.setComboItems(Collections.singletonList(item));
	}

	/**
	 * Two loads happen: the flow, to resolve the alias to an id, and then the object itself.
	 * entityName must match the referenced type, for example the result of getTypeByAlias.
	 */
	public static DynamicObject getObjByAlias(AbstractFormPlugin form, String entityName, String newValue) {
		long id = EditorUtil.getIdByAlias(form, newValue);
		return BusinessDataServiceHelper.loadSingle(id, entityName);
	}

	/**
	 * Differs from getTypeByAlias only in returning the resource's res_category instead of the
	 * referenced entity type name.
	 */
	public static String getTypeByalias(AbstractFormPlugin form, String alias) {
		DynamicObject flow = EditorUtil.getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resAlias = resource.getString("res_alias");
			if (resAlias.equals(alias)) {
				return resource.getString("res_category");
			}
		}
		throw new IscBizException(
				String.format(ResManager.loadKDString("资源中不存在别名为%s的资源", "EditorUtil_4", "isc-iscb-platform-formplugin"), alias));
	}

	/**
	 * Pairs with selectVariableProperty: the selector's return map carries the model field in
	 * "key" and the value in "full_number". A null return, as when the selector is closed without
	 * choosing, leaves the model unchanged.
	 */
	public static void setReturnDataAfterChosedVar(IDataModel modal, ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if (returnData == null)
			return;

		String key = D.s(((Map<?, ?>) returnData).get("key"));
		String value = D.s(((Map<?, ?>) returnData).get("full_number"));

		modal.setValue(key, value);
	}

	/**
	 * The field key travels to the selector as "key" and comes back in its return data, so
	 * setReturnDataAfterChosedVar knows which field to fill. The open is tagged with
	 * "get_property".
	 */
	public static void selectVariableProperty(AbstractFormPlugin form, String fieldKey) {
		Map<String, Object> param = new HashMap<>();
		param.put("flow_id", form.getView().getFormShowParameter().getCustomParam("flow"));
		param.put("key", fieldKey);
		FormOpener.showForm(form, "isc_sf_var_selector",
				ResManager.loadKDString("选择变量", "EditorUtil_2", "isc-iscb-platform-formplugin"), param, "get_property");
	}

	/**
	 * Throws KDBizException, so the caller's operation stops with the message instead of
	 * proceeding without a title.
	 */
	public static void checkTitle(IDataModel modal) {
		if (StringUtil.isEmpty(D.s(modal.getValue("title")))) {
			throw new KDBizException(
					ResManager.loadKDString("请填写标题。", "EditorUtil_3", "isc-iscb-platform-formplugin"));
		}
	}

	/**
	 * Simple value types are looked up by lowercased number with only id loaded. For example, type
	 * "String" matches number "string". For any other category, the category is used as the entity
	 * name and type as the primary key, and only the head is loaded.
	 */
	public static DynamicObject getDynamicType(String category, String type) {
		if ("isc_type_simple_value".equals(category)) {
			QFilter qFilter = new QFilter("number", "=", type.toLowerCase());
			return BusinessDataServiceHelper.loadSingle(category, "id", new QFilter[] { qFilter });
		}
		return BusinessDataServiceHelper.loadHead(type, EntityMetadataCache.getDataEntityType(category));
	}
}
