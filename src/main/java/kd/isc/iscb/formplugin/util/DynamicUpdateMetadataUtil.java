package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 动态修改界面控件元数据（如标题、字体颜色）的工具
 */
public class DynamicUpdateMetadataUtil {

	private DynamicUpdateMetadataUtil() {
	}

	/**
	 * 修改控件的一项元数据属性
	 *
	 * @param view       界面
	 * @param prop       属性名，如title（标题）、fc（字体颜色）
	 * @param value      属性值
	 * @param controlKey 控件标识
	 */
	public static void updateMetadata(IFormView view, String prop, String value, String controlKey) {
		Map<String, Object> metadata = new HashMap<>(1);
		metadata.put(prop, value);
		view.updateControlMetadata(controlKey, metadata);
	}
}
