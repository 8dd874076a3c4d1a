/*
 * Picks the script scene for the page that opens the script editor: a fixed table for known page
 * ids, else ScriptScens.getScens on the raw id.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 脚本帮助：打开脚本编辑器的界面（参数plugin_name）对应的脚本场景
 */
public class ShowScriptHelpUtil {
	/**
	 * Nine entries, with some pages sharing one scene; a capacity of 16 holds them without a
	 * resize.
	 */
	private static final Map<String, ScriptScens> SCENS = new HashMap<>(16);

	static {
		// 自定义API
		SCENS.put("isc_apic_script", ScriptScens.SA);
		SCENS.put("isc_apic_script_x", ScriptScens.SA);
		// API定时调度、消息调用、事件调用
		SCENS.put("isc_call_api_by_timer", ScriptScens.ATS);
		SCENS.put("isc_call_api_by_mq", ScriptScens.AMS);
		SCENS.put("isc_call_api_by_evt", ScriptScens.AES);
		// 消息发布、订阅的脚本
		SCENS.put("isc_mq_publisher_reader", ScriptScens.MF);
		SCENS.put("isc_mq_subscriber_reader", ScriptScens.MQSR);
		SCENS.put("isc_mq_bill_data_pub_reader", ScriptScens.MQPR);
		SCENS.put("isc_mq_bill_data_sub_reader", ScriptScens.MQSR);
	}

	private ShowScriptHelpUtil() {
	}

	/**
	 * 界面对应的脚本场景；其他界面以plugin_name为场景编码，未知时为所有脚本场景
	 *
	 * @param pluginName 打开脚本编辑器的界面标识
	 * @return 脚本场景
	 */
	public static ScriptScens getScensByPluginName(String pluginName) {
		// Null skips the lookup, so null and unmapped ids both reach getScens; for example
		// "isc_call_api_by_mq" returns AMS without that call.
		ScriptScens scens = pluginName == null ? null : SCENS.get(pluginName);
		return scens != null ? scens : ScriptScens.getScens(pluginName);
	}
}
