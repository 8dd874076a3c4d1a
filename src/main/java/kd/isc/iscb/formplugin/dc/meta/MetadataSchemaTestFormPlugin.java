/*
 * Backs a test form that runs one MetaSchemaAccessor method against a chosen integration object
 * and shows what comes back. On the "run" operation, checkParams first requires an object, the
 * right password, a method and parameters. Only then does run load the schema record, parse the
 * JSON parameters and call MetaSchemaAccessor.run with the method and proxy user. The result goes
 * into the result field as indented JSON. Custom show parameters "id" and "inputs" can prefill the
 * object and parameters before binding.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.meta.MetaSchemaAccessor;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 元数据测试页面：选择一个集成对象，输入方法名，输入参数（json串），点运行，
 * 调用返回的结果显示在页面上（json串）。
 */
public class MetadataSchemaTestFormPlugin extends AbstractFormPlugin {
	private static final String META = "meta";
	private static final String RESULT = "result";
	private static final String PARAM = "param";

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// Custom params can be absent; the fields then start empty and the user fills them in.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if (params != null) {
			getModel().setValue(META, params.get("id"));
			getModel().setValue(PARAM, params.get("inputs"));
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
		String key = args.getOperateKey();
		
		// Short-circuit order matters: run is reached only when every check in checkParams passes.
		if ("run".equals(key) && checkParams()) {
			try {
				run();
			} catch (Throwable e) {
				// Catching Throwable turns malformed JSON, an unknown method name or a failure
				// inside the accessor into text in the result field instead of letting it
				// propagate.
				getModel().setValue(RESULT, ShowStackTraceUtil.getErrorMsg(e));
			}
		}
	}
	
	private void run() {
		// checkParams has already rejected a null meta value, so the cast and getPkValue do not
		// meet null here.
		Object id = ((DynamicObject) getModel().getValue("meta")).getPkValue();
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
		Map<String, Object> params = (Map<String, Object>)Script.parseJson(D.s(getModel().getValue(PARAM)));
		// valueOf needs the exact enum constant name and throws IllegalArgumentException
		// otherwise, which lands in the result field.
		MetaSchemaAccessor.Method method = MetaSchemaAccessor.Method.valueOf(D.s(getModel().getValue("method")));
		String proxy_user = D.s(getModel().getValue("proxy_user"));
		Object result = MetaSchemaAccessor.run(meta, method, params, proxy_user);
		getModel().setValue(RESULT, Json.toString(result, true));
	}

	private boolean checkParams() {
		if (getModel().getValue(META) == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择集成对象!", "MetadataSchemaTestFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		}
		
		String password = D.s(getModel().getValue("password"));
		// The entered password must equal the value configured under ISC_TEST_PASSWORD; an empty
		// password fails before the comparison.
		String required_password = D.s(SystemProperties.getWithEnv("ISC_TEST_PASSWORD"));
		if (password == null || !StringUtil.equals(password, required_password)) {
			getView().showTipNotification(ResManager.loadKDString("密码为空或不正确!", "MetadataSchemaTestFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		}

		if (D.s(getModel().getValue("method")) == null) {
			getView().showTipNotification(ResManager.loadKDString("必须选择执行方法!", "MetadataSchemaTestFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		}

		if (D.s(getModel().getValue(PARAM)) == null) {
			getView().showTipNotification(ResManager.loadKDString("必须输入参数!", "MetadataSchemaTestFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		}

		return true;
	}
}
