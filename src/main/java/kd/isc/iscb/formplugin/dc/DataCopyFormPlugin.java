/*
 * Builds the target-action drop-down of an integration scheme from the operations registered on an
 * integration object.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 集成方案表单插件
 */
public class DataCopyFormPlugin extends AbstractFormPlugin {

	/**
	 * 目标操作的下拉选项：集成对象（isc_metadata_schema）登记的每个操作一项，
	 * 显示操作名称，值为“操作编码/操作类型”
	 */
	public static List<ComboItem> getActionComboItems(DynamicObject schema) {
		List<ComboItem> items = new ArrayList<>();
		for (DynamicObject op : schema.getDynamicObjectCollection("op_entryentity")) {
			// For example, op_number save and op_type add give the value save/add, shown under the
			// op_label text.
			String value = op.getString("op_number") + '/' + op.getString("op_type");
			items.add(new ComboItem(new LocaleString(op.getString("op_label")), value));
		}
		return items;
	}
}
