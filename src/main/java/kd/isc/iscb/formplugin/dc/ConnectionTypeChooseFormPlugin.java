/*
 * Declares only the default connection-type domain constant L; the plugin adds no handlers.
 */
package kd.isc.iscb.formplugin.dc;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 连接类型选择界面插件
 */
public class ConnectionTypeChooseFormPlugin extends AbstractFormPlugin {

	/**
	 * 连接类型所属领域
	 */
	public static final class Domain {
		/**
		 * 未指定领域的连接类型所归的默认领域
		 */
		public static final String L = "L";

		private Domain() {
		}
	}
}
