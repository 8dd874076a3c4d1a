/*
 * Exposes a script system variable named "InstanceInfo" whose evaluation builds a fresh diagnostic
 * snapshot of the running node. The snapshot covers JVM heap figures, the memory-guard thresholds
 * and switch, the instance and app identity, several tenant and system properties, and one value
 * from the cached public parameters. Nothing is kept between calls, and each key is a label naming
 * the call its value came from.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.instance.Instance;
import kd.bos.param.ParameterReader;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.misc.mem.MemoryControl;
import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.script.core.SysVariable;

public class InstanceInfo implements SysVariable {

	@Override
	public String name() {
		return "InstanceInfo";
	}
	
	public Object eval(ScriptContext ctx) {
		// LinkedHashMap keeps insertion order, so the snapshot lists its entries in the groups
		// below.
		Map<String, Object> data = new LinkedHashMap<>(10);
		
		// Runtime figures are in bytes and are sampled one after another, so they may shift
		// slightly relative to each other.
		data.put("Runtime.freeMemory", Runtime.getRuntime().freeMemory());
		data.put("Runtime.maxMemory", Runtime.getRuntime().maxMemory());
		data.put("Runtime.totalMemory", Runtime.getRuntime().totalMemory());
		data.put("MemoryUtil.isCritical", MemoryUtil.isCritical());
		data.put("OBJECT_SIZE_THRESHOLD", MemoryUtil.OBJECT_SIZE_THRESHOLD);
		data.put("CRITICAL_OBJECT_SIZE_THRESHOLD", MemoryUtil.CRITICAL_OBJECT_SIZE_THRESHOLD);
		data.put("FREE_MEMORY_THREHOLD", MemoryUtil.FREE_MEMORY_THREHOLD);
		data.put("LIST_SIZE_THRESHOLD", MemoryUtil.LIST_SIZE_THRESHOLD);
		data.put("MemoryControl.isEnabled", MemoryControl.REF.get().isEnabled());
		
		data.put("Instance.getAppIds", Instance.getAppIds());
		data.put("Instance.getAppName", Instance.getAppName());
		data.put("Instance.getClusterName", Instance.getClusterName());
		data.put("Instance.getConfigAppName", Instance.getConfigAppName());
		data.put("Instance.getDeployedAppIds", Instance.getDeployedAppIds());
		data.put("Instance.getInnerAppIds", Instance.getInnerAppIds());
		data.put("Instance.getInstanceId", Instance.getInstanceId());
		data.put("System.getProperty('exception_showstacktrace')", System.getProperty("exception_showstacktrace"));
		
		data.put("isc.event.type", ContextUtil.getTenantProperty("isc.event.type"));
		data.put("ISC_JOIN_DATA_IMPROVEMENT", ContextUtil.getTenantProperty("ISC_JOIN_DATA_IMPROVEMENT"));
		data.put("ISC_SCHEDULE_ENABLE", CronJobUtil.isIscScheduleEnable());
		data.put("IS_ISC_SCHEDULE_ENABLE", ContextUtil.getTenantProperty("IS_ISC_SCHEDULE_ENABLE"));
		
		data.put("ISC_QUERY_MAX_SIZE", System.getProperty("ISC_QUERY_MAX_SIZE"));
		
		Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
		// The showstacktrace entry is added only when the cache returns a map, so it is absent
		// rather than null otherwise.
		if(cache!=null) {
			data.put("ParameterReader.loadPublicParameterFromCache().showstacktrace", cache.get("showstacktrace"));
		}
		
		return data;
	}

	
}
