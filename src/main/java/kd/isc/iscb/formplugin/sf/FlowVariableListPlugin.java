/*
 * Fills a list's entry grid with the variables of one service flow process instance and shows each
 * variable's definition and current value. The grid is rebuilt after data binding and after every
 * operation. Before the runtime is loaded, the stored context length is checked against the query
 * size limit. The data areas are then walked recursively from the root memory, adding one row per
 * variable for each flow and sub-flow. If loading runs out of memory, an error dialog is shown
 * instead of the grid.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.log.SchemaEncryptDataUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.DataArea;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class FlowVariableListPlugin extends AbstractListPlugin implements Const {

	public static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		getVarInfo();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getVarInfo();
		
	}
	
	private void getVarInfo() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		Object procInstId = params.get("proc_inst_id");
		if(procInstId == null) {
			getView().showTipNotification(ResManager.loadKDString("流程实例ID为空", "FlowVariableListPlugin_0",
					"isc-iscb-platform-formplugin"));
			return;
		}
		// A context larger than the limit stops before the runtime is loaded; isOutAllowSize has
		// already shown the error.
		if(isOutAllowSize(D.l(procInstId))) {
			return;
		}
		try {
			DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRY_ENTITY);
			// Clearing comes first because this method runs again after every operation and would
			// otherwise add duplicate rows.
			entryList.clear();
			FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(D.l(procInstId));
			DataArea rootMemory = flowRuntime.getRootMemory();
			showVarsList(entryList, rootMemory);
			// Only root flow variables are listed, so the flow column is not needed
			if(entryList.size() == flowRuntime.getFlow().getVariables().size()) {
				// The counts match only when no child data area added rows.
				getView().setVisible(Boolean.FALSE, "flow");
			}
			this.getView().updateView(ENTRY_ENTITY);
		} catch (OutOfMemoryError e) {
			FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString("变量数据过大，无法显示，建议解决办法：调整服务流程设计，减少流程变量中存放的内容。",
					"FlowVariableListPlugin_1", "isc-iscb-platform-formplugin"), StringUtil.getCascadeMessage(e));
		}
	}

	/**
	 * Walks depth-first: an area's own flow variables come first, then each child area's, and
	 * every row records the id of the flow that defines it.
	 */
	private void showVarsList(DynamicObjectCollection entryList, DataArea memory) {
		Flow flow = memory.getFlow();
		Map<String, ? extends Variable> vmap = flow.getVariables();
		for (Map.Entry<String, ? extends Variable> entry : vmap.entrySet()) {
			Variable variable = entry.getValue();
			showVar(entryList.addNew(), memory, variable, flow.getId());
		}
		List<? extends DataArea> children = memory.getChildren();
		for (DataArea child : children) {
			showVarsList(entryList, child);
		}
	}

	
	public boolean isOutAllowSize(long procInstId) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle("isc_sf_proc_inst", "context_length", new QFilter[] {new QFilter("id", "=", procInstId)});
		if(inst == null) {
			// A missing instance record counts as within the limit, so loading goes ahead.
			return false;
		}
		int count = D.i(inst.get("context_length"));
		int maxSize = QueryList.getResultSetMaxSize();
		// For example, with a maximum of 1000 and a context_length of 1200, the error is shown and
		// true is returned; a value exactly equal to the maximum still passes.
		if(count > maxSize) {
			FormOpener.showErrorMessage(this.getView(), String.format(ResManager.loadKDString("变量数据超过可显示的最大值%s个字节，"
					+ "建议解决办法：调整服务流程设计，减少流程变量中存放的内容；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。", "FlowVariableListPlugin_5",
					"isc-iscb-platform-formplugin"), maxSize), null);
			return true;
		}
		return false;
	}

	private void showVar(DynamicObject row, DataArea rootMemory, Variable variable, String releaseId) {
		Map<String, Object> varDefine = (Map<String, Object>) variable.getAttribute("define");
		String varCategory = D.s(varDefine.get("category"));
		String varType = D.s(varDefine.get("type"));
		Object varValue = rootMemory.getAt(variable);
		DynamicObject meta = null;
		String encryptData = null;
		// Values of schema-typed variables are replaced by the text from SchemaEncryptDataUtil;
		// simple types only look up their type record, matched by the lower-cased type number.
		if (VariableType.isc_metadata_schema.name().equalsIgnoreCase(varCategory)) {
			meta = BusinessDataServiceHelper.loadSingle(varType, "isc_metadata_schema");
			encryptData = D.s(SchemaEncryptDataUtil.getEncryptData(D.l(meta.getPkValue()), varValue));
		} else if (VariableType.isc_type_simple_value.name().equalsIgnoreCase(varCategory)) {
			meta = BusinessDataServiceHelper.loadSingleFromCache("isc_type_simple_value", QFilterUtil.builder().put("number", "=", varType.toLowerCase()).build());
		}
		// Without encrypted data, the raw value is serialised to JSON.
		String value = encryptData == null ? Json.toString(varValue, true) : encryptData;
		row.set("var_name", variable.getName());
		row.set("var_desc", variable.getTitle());
		row.set("var_category", varCategory.toLowerCase());
		row.set("var_type", meta);
		row.set("is_array", varDefine.get("is_array"));
		// The grid cell shows a short form of at most 20 characters, while the tag keeps up to
		// 16384 characters.
		row.set("var_value", StringUtil.trim(value, 20));
		row.set("var_value_tag", subStr(SchemaEncryptDataUtil.getVarTag(value), 16384));
		row.set("is_input", varDefine.get("is_input"));
		row.set("is_output", varDefine.get("is_output"));
		// The flow id stored on the data area is parsed as a long and mapped to its service flow
		// for the "flow" column.
		long serviceFlowId = ServiceFlowParser.getServiceFlowId(ServiceFlowParser.getFlow(D.l(releaseId)));
		row.set("flow", ServiceFlow.get(serviceFlowId));
	}

	/**
	 * Caps text for display: null stays null, and a string of 20000 characters with a maximum of
	 * 16384 becomes its first 16384 characters followed by a newline and "...".
	 */
	public String subStr(Object obj, int maxLength) {
		if (obj == null) {
			return null;
		}
		String str = D.s(obj);
		if (str.length() <= maxLength) {
			return str;
		} else {
			return str.substring(0, maxLength) + "\n...";
		}
	}
}
