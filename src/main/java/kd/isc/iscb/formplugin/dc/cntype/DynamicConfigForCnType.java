/*
 * Generates and fills header fields for a connection type from the parameter rows in its
 * "entryentity" collection. Rows named server_ip, server_port and http_protocal feed tips and
 * defaults into existing controls. Every row whose params_preset flag is not set becomes a
 * generated control keyed "config_" plus its lowercased params_number, built through
 * FieldControlModel as layout, property or editor. collectConfigData and setDynamicFieldValues
 * move values between those controls and a map keyed by the raw params_number. initFieldPropMap
 * must run before getFieldProp, because fieldPropMap stays null until then.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * @Description 连接类型的配置信息
 */
public class DynamicConfigForCnType {
	private DynamicObjectCollection collection;
	public final static String PREFIX = "config_";
	private Map<String, FieldAp> fieldApMap;
	private Map<String, FieldProp> fieldPropMap;

	public DynamicConfigForCnType(DynamicObjectCollection collection) {
		this.collection = collection;
	}

	public DynamicConfigForCnType(String typeID) {
		// The connection type is loaded by id, and its entry rows hold one parameter definition
		// each.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(typeID, "isc_connection_type");
		this.collection = dynamicObject.getDynamicObjectCollection("entryentity");
	}

	public void setDefaultFiledInfo(IFormView formView, IDataModel model) {
		for (DynamicObject temp : this.collection) {
			String paramsNumber = D.s(temp.get("params_number"));
			if ("server_ip".equals(paramsNumber) || "server_port".equals(paramsNumber)) {
				TextEdit textEdit = formView.getControl(paramsNumber);
				Tips tips = new Tips();
				tips.setContent(new LocaleString(D.s(temp.get("desc"))));
				tips.setType("text");// 图标浮窗
				textEdit.addTips(tips);
				// The default is applied only while the record's id is 0, that is a new record, so
				// values already saved are never overwritten.
				if (D.l(model.getValue("id")) == 0 && D.s(temp.get("default_value")) != null) {
					model.setValue(paramsNumber, temp.get("default_value"));
				}
			} else if ("http_protocal".equals(paramsNumber)) {
				ComboEdit textEdit = formView.getControl(paramsNumber);
				String desc = D.s(temp.get("desc"));
				if (desc != null) {
					Tips tips = new Tips();
					tips.setContent(new LocaleString(D.s(temp.get("desc"))));
					tips.setType("text");// 图标浮窗
					textEdit.addTips(tips);
				}
				if (D.l(model.getValue("id")) == 0) {
					String defaultValue = D.s(temp.get("default_value"));
					// The match ignores case, so a default of "HTTPS" selects "https". Any other
					// default leaves the combo unset.
					if ("http".equalsIgnoreCase(defaultValue)) {
						model.setValue(paramsNumber, "http");
					} else if ("https".equalsIgnoreCase(defaultValue)) {
						model.setValue(paramsNumber, "https");
					}
				}
			}
		}
	}

	/**
	 * @Description 表头基本信息控件生成的关联模型
	 */
	private Map<String, FieldControlModel> initFieldControlModelMap() {
		if (this.collection == null) {
			// With no rows, collectConfigData gets an empty map and so returns no config data.
			return new HashMap<>();
		}
		Map<String, FieldControlModel> fieldModelMap = new HashMap<>(collection.size());
		for (DynamicObject obj : this.collection) {
			// 常规option:预置字段(params_preset)=false
			if (!D.x(obj.get("params_preset"))) {
				fieldModelMap.put(D.s(obj.get("params_number")), new FieldControlModel(obj, PREFIX));
			}
		}
		return fieldModelMap;
	}

	/**
	 * 获取表头扩展参数
	 */
	public FlexPanelAp getFlexPanelAP() {
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey("headAp");
		if (this.collection != null) {
			initFieldApMap();
			for (Map.Entry<String, FieldAp> entry : fieldApMap.entrySet()) {
				// 前端表头添加
				headPanelAp.getItems().add(entry.getValue());
			}
		}
		return headPanelAp;
	}

	private void initFieldApMap() {
		// A LinkedHashMap keeps the entry-row order, so the panel shows the fields in the order
		// the rows are defined.
		fieldApMap = new LinkedHashMap<>(this.collection.size());
		for (DynamicObject obj : this.collection) {
			// 常规option：预置字段(params_preset)=false
			if (!D.x(obj.get("params_preset"))) {
				FieldControlModel fieldControlModel = new FieldControlModel(obj, PREFIX);
				FieldAp field = fieldControlModel.buildFieldAp();
				fieldApMap.put(D.s(obj.get("params_number")), field);
			}
		}
	}

	public void initFieldPropMap() {
		if (collection == null) {
			return;
		}
		fieldPropMap = new HashMap<>(this.collection.size());
		for (DynamicObject obj : this.collection) {
			if (!D.x(obj.get("params_preset"))) {
				fieldPropMap.put(D.s(obj.get("params_number")), new FieldControlModel(obj, PREFIX).buildFieldProp());
			}
		}
	}

	public TextEdit getFieldEditByKey(String key) {
		// 当key与前辍不匹配的时候，直接返回null
		if (!key.startsWith(PREFIX)) {
			return null;
		}
		for (DynamicObject obj : this.collection) {
			String tempKey = convertFieldNameToControlName(D.s(obj.get("params_number")));
			// Preset rows are skipped even when their name matches, because they are never
			// generated as dynamic controls. A new TextEdit is built on every call.
			if (!D.x(obj.get("params_preset")) && tempKey.equals(key)) {
				FieldControlModel fieldControlModel = new FieldControlModel(obj, PREFIX);
				return fieldControlModel.buildFieldEdit();
			}
		}
		return null;
	}

	/**
	 * 收集表头基本信息
	 */
	public Map<String, Object> collectConfigData(IDataModel model) {
		Map<String, FieldControlModel> fieldControlModelMap = initFieldControlModelMap();
		Map<String, Object> configData = new HashMap<>(fieldControlModelMap.size());
		for (Map.Entry<String, FieldControlModel> entry : fieldControlModelMap.entrySet()) {
			String fieldName = entry.getKey();
			// 控件添加前辍config_
			String controlName = convertFieldNameToControlName(fieldName);
			// The result is keyed by the original params_number while the value comes from the
			// lowercased control. For example, "ServerName" is read from "config_servername".
			configData.put(fieldName, model.getValue(controlName));
		}
		return configData;
	}

	/**
	 * 根据配置信息设置表头数据
	 */
	public void setDynamicFieldValues(IDataModel model, Map<String, Object> configInfo) {
		for (Map.Entry<String, Object> entry : configInfo.entrySet()) {
			String fieldName = entry.getKey();
			String controlName = convertFieldNameToControlName(fieldName);
			// Keys with no matching property on the model are skipped, so stored config entries
			// for parameters that no longer exist do not cause a failure.
			if (model.getProperty(controlName) == null) {
				continue;
			}
			model.setValue(controlName, entry.getValue());
		}
	}

	/**
	 * 控件名称：config_ + 小写的params_number
	 */
	private String convertFieldNameToControlName(String fieldName) {
		// This must build the same name as FieldControlModel's pageKey, which also lowercases
		// params_number after the prefix, or lookups stop matching the generated controls.
		return PREFIX + fieldName.toLowerCase();
	}

	public FieldProp getFieldProp(String key) {
		return fieldPropMap.get(key);
	}
}
