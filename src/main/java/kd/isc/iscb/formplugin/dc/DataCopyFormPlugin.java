package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 集成方案表单插件：目标操作的下拉选项
 */
public class DataCopyFormPlugin extends AbstractFormPlugin {

	/**
	 * 目标集成对象可执行的操作，选项值为“操作编码/操作类型”：数据表有保存、新增、修改（没有定义操作时还有删除），另加集成对象定义的操作
	 */
	public static List<ComboItem> getActionComboItems(DynamicObject schema) {
		List<ComboItem> items = new ArrayList<>();
		boolean isTable = "TABLE".equals(schema.getString("type"));
		if (isTable) {
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 保存）", "DataCopyFormPlugin_0", "isc-iscb-platform-formplugin")), "_SAVE/save"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 新增）", "DataCopyFormPlugin_1", "isc-iscb-platform-formplugin")), "_INSERT/insert"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 修改）", "DataCopyFormPlugin_2", "isc-iscb-platform-formplugin")), "_UPDATE/update"));
		}
		boolean hasOperations = false;
		for (DynamicObject op : schema.getDynamicObjectCollection("op_entryentity")) {
			hasOperations = true;
			String type = op.getString("op_type");
			if (!isTable || !"insert".equals(type)) {
				items.add(new ComboItem(new LocaleString(op.getString("op_label")), op.getString("op_number") + "/" + type));
			}
		}
		if (isTable && !hasOperations) {
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 删除）", "DataCopyFormPlugin_3", "isc-iscb-platform-formplugin")), "_DELETE/delete"));
		}
		return items;
	}
}
