/*
 * Builds a download map for one service-flow process instance. The map holds the instance's
 * number, state and digest, the owning flow's number and name, and the variable values read from
 * the runtime's root memory. Those values are grouped as input, output or other.
 */
package kd.isc.iscb.formplugin.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.DataArea;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;

/**
 * 流程实例下载的基类：流程实例的编码、状态、所属服务流程、摘要和流程变量
 */
public abstract class AbstractPrcoInstDownload {
	/** 流程实例没有摘要时的摘要 */
	protected static final String NO_DIGEST = "...";

	/**
	 * 流程实例的内容：proc_number、proc_state、flow_number、flow_name、flow_digest（没有时为"..."），
	 * 以及按变量定义分开的输入参数（input）、输出参数（output）和其他变量（other），各为变量名到值
	 */
	protected Map<String, Object> buildLog(Object instId) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(instId, "isc_sf_proc_inst");
		if (inst == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例(%s)不存在。", "AbstractPrcoInstDownload_0",
					"isc-iscb-platform-formplugin"), instId));
		}
		// The runtime is loaded by the instance's key as a long, and both the flow id and the
		// variable definitions come from it.
		FlowRuntime runtime = ProcessRuntime.loadRuntime(D.l(inst.getPkValue()));
		DynamicObject flow = ServiceFlow.get(ServiceFlowParser.getServiceFlowId(runtime.getFlow()));
		Map<String, Object> log = new LinkedHashMap<>();
		log.put("proc_number", inst.getString("number"));
		log.put("proc_state", inst.getString("state"));
		log.put("flow_number", flow.getString("number"));
		log.put("flow_name", flow.getString("name"));
		String digest = D.s(inst.get("digest"));
		// When the digest read gives null, the "..." placeholder is stored instead.
		log.put("flow_digest", digest == null ? NO_DIGEST : digest);
		// Each group is a LinkedHashMap, so variables keep the iteration order of the flow's
		// variable map.
		Map<String, Object> input = new LinkedHashMap<>();
		Map<String, Object> output = new LinkedHashMap<>();
		Map<String, Object> other = new LinkedHashMap<>();
		DataArea memory = runtime.getRootMemory();
		for (Variable v : runtime.getFlow().getVariables().values()) {
			Object value = memory.getAt(v);
			boolean in = D.x(v.getAttribute("is_input"));
			boolean out = D.x(v.getAttribute("is_output"));
			// A variable flagged as both input and output appears in both maps; only variables
			// with neither flag go to other.
			if (in) {
				input.put(v.getName(), value);
			}
			if (out) {
				output.put(v.getName(), value);
			}
			if (!in && !out) {
				other.put(v.getName(), value);
			}
		}
		log.put("input", input);
		log.put("output", output);
		log.put("other", other);
		return log;
	}
}
