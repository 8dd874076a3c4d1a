/*
 * Collects one execution-log record into an ordered map for download. The stored source and target
 * data are parsed as JSON where possible. An IscBizException is thrown when the log id is not
 * found.
 */
package kd.isc.iscb.formplugin.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 集成方案执行日志（isc_data_copy_exec_log）下载的基类
 */
public abstract class AbstractExecLogDownload {

	/**
	 * 执行日志的内容，与日志界面的下载相同：log_id、src_jf（源单候选键）、trigger_number、execution_number、exec_state、
	 * data_src、data_tar（源单、目标单数据，是JSON时为其对象）和log（日志）
	 */
	protected Map<String, Object> buildLog(Object logId) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle(logId, "isc_data_copy_exec_log");
		if (row == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("执行日志(%s)不存在。", "AbstractExecLogDownload_0",
					"isc-iscb-platform-formplugin"), logId));
		}
		Map<String, Object> log = new LinkedHashMap<>();
		log.put("log_id", row.getPkValue());
		log.put("data_src", data(row.getString("source_data_tag")));
		log.put("data_tar", data(row.getString("target_data_tag")));
		log.put("src_jf", row.get("judgefields"));
		log.put("exec_state", row.get("state"));
		log.put("trigger_number", number(row.getDynamicObject("data_copy_trigger")));
		log.put("execution_number", number(row.getDynamicObject("data_copy_execution")));
		log.put("log", D.s(row.get("message")));
		return log;
	}

	private static Object number(DynamicObject ref) {
		// A missing trigger or execution reference gives null rather than an exception.
		return ref == null ? null : ref.get("number");
	}

	private static Object data(String tag) {
		if (tag == null) {
			return null;
		}
		try {
			return Json.toObject(tag);
		} catch (RuntimeException e) {
			return tag;
		}
	}
}
