/*
 * Shared helpers for data-file forms. They validate and collect the run parameters in
 * params_entryentity. They also append picked integration-object properties as rows of the fields
 * entry, skipping duplicates.
 */
package kd.isc.iscb.formplugin.dc.file;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据文件插件的公共方法：执行参数（params_entryentity）的校验和收集，以及所选属性写入文件字段分录（fields）
 */
public class CommonPluginUtil {
	private static final String PARAMS_ENTRY = "params_entryentity";
	private static final String FIELDS = "fields";
	/**
	 * 确认继续执行的回调，由执行页面插件处理
	 */
	private static final String EXECUTE_CALLBACK = "execute_callback";

	private CommonPluginUtil() {
	}

	/**
	 * 校验执行参数：有参数值为空时提示并返回false；有值与参数类型不匹配时询问是否继续（回答“是”时插件在回调execute_callback中执行）并返回false
	 */
	public static boolean checkParamEntry(AbstractFormPlugin plugin, IDataModel model, IFormView view) {
		StringBuilder messages = new StringBuilder();
		for (DynamicObject row : model.getEntryEntity(PARAMS_ENTRY)) {
			String name = row.getString("params_name");
			String value = row.getString("params_value");
			// An empty value stops the check at once with a tip, before any type messages are
			// gathered.
			if (StringUtil.isEmpty(value)) {
				view.showTipNotification(String.format(
						ResManager.loadKDString("字段%s参数为空!", "CommonPluginUtil_0", "isc-iscb-platform-formplugin"), name));
				return false;
			}
			// A value of * (after trimming) skips the type check. Every other mismatch is
			// collected, so all bad fields are listed in one confirm dialog.
			if (!"*".equals(value.trim()) && !DataTypeEqualsUtil.isMatchType(value, row.getString("params_data_type"))) {
				messages.append(ResManager.loadKDString("字段", "CommonPluginUtil_1", "isc-iscb-platform-formplugin")).append(name)
						.append(ResManager.loadKDString("值格式不正确", "CommonPluginUtil_2", "isc-iscb-platform-formplugin"));
			}
		}
		if (messages.length() > 0) {
			// Returning false means the caller must not run now; a Yes answer reaches the plugin
			// through the execute_callback confirm callback.
			view.showConfirm(String.format(ResManager.loadKDString("是否继续执行？字段值或类型不匹配：%s", "CommonPluginUtil_3",
					"isc-iscb-platform-formplugin"), messages), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(EXECUTE_CALLBACK, plugin));
			return false;
		}
		return true;
	}

	/**
	 * 执行参数：参数名到参数值
	 */
	public static Map<String, Object> buildParamMap(DynamicObjectCollection params) {
		// LinkedHashMap keeps the entry's row order. A repeated parameter name keeps the last
		// value at the first name's position.
		Map<String, Object> map = new LinkedHashMap<>(params.size());
		for (DynamicObject row : params) {
			map.put(row.getString("params_name"), row.get("params_value"));
		}
		return map;
	}

	/**
	 * 所选的集成对象属性各加一行文件字段（已有的字段不再加）：字段、名称、数据类型，以及properties所列的分录字段（键）取属性的值（值）
	 */
	public static void setReturnListValuesToFields(List<Map<String, Object>> returnData, IDataModel model, IFormView view,
			Map<String, String> properties) {
		DynamicObjectCollection rows = model.getEntryEntity(FIELDS);
		// Seeded with the existing field values, so picked properties already in the entry are
		// skipped.
		Set<String> present = new HashSet<>();
		for (DynamicObject row : rows) {
			present.add(row.getString("field"));
		}
		for (Map<String, Object> prop : returnData) {
			String number = D.s(prop.get("number"));
			// add returns false for a number already present, which also drops duplicates within
			// the picked list. Properties without a number are skipped.
			if (number == null || !present.add(number)) {
				continue;
			}
			DynamicObject row = rows.addNew();
			row.set("field", number);
			row.set("field_name", prop.get("name"));
			row.set("data_type", prop.get("data_type"));
			for (Map.Entry<String, String> e : properties.entrySet()) {
				// For example, a mapping from prop_length to length copies the picked property's
				// length value into the row's prop_length column.
				row.set(e.getKey(), prop.get(e.getValue()));
			}
		}
		view.updateView(FIELDS);
	}
}
