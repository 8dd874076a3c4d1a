/*
 * Tests a custom function script interactively. Before binding, the custom parameters from the
 * list plugin fill the parameter entry and header fields, and the script and result map are stored
 * in the page cache. On the "run" operation, checkParams demands every parameter value plus number
 * and name. run then converts each entered value to its declared type and evaluates the compiled
 * script with those values as variables. It then reads each declared result name from that same
 * map and converts it to its result type. The output is shown as pretty JSON or "NULL", and any
 * throwable becomes an error message in the result field.
 */
package kd.isc.iscb.formplugin.dc.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.util.CustomFunctionApplier;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class CustomFunctionTestFormPlugin extends AbstractFormPlugin{
	
	private static final String RESULT = "result";// 执行结果控件标识
	
	private static final String SCRIPT = "script";// 自定义脚本缓存参数名

	private static final String RESULT_ENTRIES = "result_entries";// 返回分录缓存参数名

	private static final String NUMBER = "number";
	
	static {
		// Runs once when the class loads, before any instance compiles or evaluates a script.
		Functions.init();
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (!ObjectUtils.isEmpty(params)) {
			updateFunctionEntity(params);
			this.getModel().setValue(NUMBER, params.get(NUMBER));
			this.getModel().setValue("name", params.get("name"));
			this.getModel().setValue("remark", params.get("remark"));
			// The result map is cached as its String.valueOf form, which run later parses back
			// with fastjson.
			this.getPageCache().put(RESULT_ENTRIES, String.valueOf(params.get(RESULT_ENTRIES)));
			// The script may be absent, which run checks for before compiling.
			this.getPageCache().put(SCRIPT, (String) params.get(SCRIPT));
		}
	}

	private void updateFunctionEntity(Map<String, Object> params) {
		// Each element is expected to be the three-item list built by the list plugin's
		// getFunctionEntry.
		List<List<Object>> function_entries = (List<List<Object>>) params.get("function_entries");
		if (null == function_entries) {
			return;
		}
		setTestEntry(function_entries);
		this.getView().updateView(CustomFunctionListPlugin.FUNCTION_TEST_ENTITY);
	}

	private void setTestEntry(List<List<Object>> function_entries) {
		IDataModel dataModel = this.getModel();
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		// The fill sits between beginInit and endInit, and updateFunctionEntity refreshes the
		// entry on the page afterwards.
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("param_name");
		vs.addField("param_title");
		vs.addField("param_type");
		for (List<Object> list : function_entries) {
			// Each inner list needs at least three items, or get throws IndexOutOfBoundsException.
			vs.addRow(list.get(0), list.get(1), list.get(2));
		}
		// Existing rows are cleared first, so the entry ends up holding exactly the passed rows.
		model.deleteEntryData(CustomFunctionListPlugin.FUNCTION_TEST_ENTITY);
		model.batchCreateNewEntryRow(CustomFunctionListPlugin.FUNCTION_TEST_ENTITY, vs);
		model.endInit();
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("run".equals(args.getOperateKey())) {// 执行
			if (!checkParams()) {
				return;
			}
			// Any failure, including a script error, becomes text in the result field instead of
			// propagating.
			try {
				run();
			} catch (Throwable e) {
				this.getModel().setValue(RESULT, ShowStackTraceUtil.getErrorMsg(e));
			}
		}
	}

	private void run() {
		//执行脚本
		String script = this.getPageCache().get(SCRIPT);
		if (null == script) {
			this.getView().showTipNotification(ResManager.loadKDString("脚本为空！", "CustomFunctionTestFormPlugin_0",
					"isc-iscb-platform-formplugin", new Object[] {}));
			return;
		}
		// 函数定义入参
		Map<String, Object> params = getScriptParams();
		// params serves as both input and output: after evaluation, the declared result names are
		// read back from this same map.
		Script.compile(script).eval(params);
		
		Map<String, Object> resultEntries = JSON.parseObject(this.getPageCache().get(RESULT_ENTRIES),
				new TypeReference<Map<String, Object>>() {
				}, new Feature[0]);
		// With no result definition, the result shows a plain NULL after a successful run.
		if (ObjectUtils.isEmpty(resultEntries)) {
			this.getModel().setValue(RESULT, "NULL");
			this.getView().showSuccessNotification(
					ResManager.loadKDString("执行成功！", "CustomFunctionTestFormPlugin_1", "isc-iscb-platform-formplugin", new Object[] {}));
			return;
		}
		//脚本规定的返回值
		Map<String, Object> map = new LinkedHashMap<>(resultEntries.size());
		for (Map.Entry<String, Object> result : resultEntries.entrySet()) {
			String name = result.getKey();
			Object type = result.getValue();
			// Results absent or null in params are skipped. For example, with results {a:int,
			// b:string} and a script that sets only a, the map holds only a.
			Object value = params.get(name);
			if (null == value) {
				continue;
			}
			map.put(name, CustomFunctionApplier.transDataType(type, value));
		}
		// When no result was found, the string "NULL" is serialized as a JSON string, so it shows
		// with quotes, unlike the plain NULL above.
		String s = JSON.toJSONString(map.size() < 1 ? "NULL" : map,
				new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});
		
		this.getModel().setValue(RESULT, StringUtil.trim(s, 300));
		this.getView().showSuccessNotification(
				ResManager.loadKDString("执行成功！", "CustomFunctionTestFormPlugin_1", "isc-iscb-platform-formplugin", new Object[] {}));
	}
	/**
	 * 获取自定义函数定义中设置的参数
	 */
	private Map<String,Object> getScriptParams() {
		// Converts each row's text value with transDataType using its declared type; a repeated
		// param_name keeps the later row's value.
		DynamicObjectCollection test_entity = (DynamicObjectCollection) this.getModel()
				.getValue(CustomFunctionListPlugin.FUNCTION_TEST_ENTITY);
		Map<String, Object> params = new HashMap<>(test_entity.size());
		for (DynamicObject dy : test_entity) {
			String param_name = dy.getString("param_name");
			String param_type = dy.getString("param_type");
			String param_value = dy.getString("param_value");
			
			Object value = CustomFunctionApplier.transDataType(param_type, param_value);
			params.put(param_name, value);
		}
		return params;
	}
	/**
	 * 执行按钮前的验证
	 * @return true-通过验证，false-未通过验证
	 */
	private boolean checkParams() {
		// Stops at the first row with an empty value, then requires both number and name in the
		// header.
		DynamicObjectCollection test_entity = (DynamicObjectCollection) this.getModel()
				.getValue(CustomFunctionListPlugin.FUNCTION_TEST_ENTITY);
		for (DynamicObject dy : test_entity) {
			String param_value = dy.getString("param_value");
			if (StringUtils.isEmpty(param_value)) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入参数值！", "CustomFunctionTestFormPlugin_2", "isc-iscb-platform-formplugin", new Object[] {}));
				return false;
			}
		}
		Object number = this.getModel().getValue(NUMBER);
		Object name = this.getModel().getValue("name");
		if (ObjectUtils.isEmpty(number) || ObjectUtils.isEmpty(name)) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写基本信息！", "CustomFunctionTestFormPlugin_3", "isc-iscb-platform-formplugin", new Object[] {}));
			return false;
		}
		return true;
	}
}
