/*
 * Restores a recycled resource in three steps: its saved JSON content is parsed into a map, the
 * map is turned into an object of the given entity type, and that object is saved.
 */
package kd.isc.iscb.formplugin.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * 资源回收站列表插件
 */
public class RecycleResourceListPlugin extends AbstractListPlugin {

	/**
	 * 按资源保存时的内容还原资源：内容为资源数据的JSON（与资源同一主键），还原后覆盖当前数据
	 *
	 * @param resType    资源类型（实体标识）
	 * @param contentTag 资源内容
	 */
	@SuppressWarnings("unchecked")
	public static void restore(String resType, String contentTag) {
		// The cast fails with ClassCastException if the parsed content is not a map.
		Map<String, Object> content = (Map<String, Object>) Json.toObject(contentTag);
		DynamicObject resource = DynamicObjectUtil.map2Object(resType, content);
		SaveServiceHelper.save(new DynamicObject[] { resource });
	}
}
