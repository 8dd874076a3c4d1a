/*
 * Opens the event queue list isc_con_evt_que in a new app tab, passing the trigger id and type as
 * custom parameters.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 事件触发日志（连接的事件队列 isc_con_evt_que）的打开工具
 */
public class EventLogUtil {
	private static final String EVENT_QUEUE = "isc_con_evt_que";

	private EventLogUtil() {
	}

	/**
	 * 打开某个启动者的事件触发日志：队列按其数据源所绑定的连接及其id过滤
	 *
	 * @param type 启动者的类型：D 数据复制启动方案，A 事件调用API，E 单据消息发布，S 服务流程
	 * @param triggerId 启动者的id，为空时不打开
	 */
	public static void showEventLogList(AbstractFormPlugin p, String type, Object triggerId) {
		// A null id returns without opening anything; the type is passed on even when it is null.
		if (triggerId == null) {
			return;
		}
		Map<String, Object> params = new HashMap<>(2);
		params.put("trigger_id", triggerId);
		params.put("type", type);
		// The tab title comes from the localized resource EventLogUtil_0 of this plugin project.
		FormOpener.showAppIdTabForm(p, EVENT_QUEUE,
				ResManager.loadKDString("事件触发日志", "EventLogUtil_0", "isc-iscb-platform-formplugin"), params);
	}
}
