// Stand-in for the kd.bos platform's DispatchServiceHelper: calls a service of another application. Other
// applications are not part of the console host: the call is refused with a clear error. The platform's own form
// service plays actions on an open page (FormService.batchInvokeAction: a toolbar item's operation) and answers
// with the actions the client would get (a notification, or an error message).
package kd.bos.login.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String service, String method, Object... args) {
		throw new KDBizException("服务不可用：" + appId + "." + service + "." + method);
	}

	public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
		if ("FormService".equals(service) && "batchInvokeAction".equals(method)) {
			return batchInvokeAction(String.valueOf(args[0]), String.valueOf(args[1]));
		}
		throw new KDBizException("服务不可用：" + appId + "." + service + "." + method);
	}

	/** Each action [{"key", "methodName": "itemClick", "args": [item, operation]}] runs the operation on the page. */
	private static String batchInvokeAction(String pageId, String actions) {
		FormView view = Host.view(pageId);
		if (view == null) {
			throw new KDBizException("页面不存在：" + pageId);
		}
		List<Map<String, Object>> out = new ArrayList<>();
		for (Object o : JSON.parseArray(actions)) {
			JSONObject action = (JSONObject) o;
			JSONArray a = action.getJSONArray("args");
			if (!"itemClick".equals(action.getString("methodName")) || a == null || a.size() < 2) {
				throw new KDBizException("不支持的页面动作：" + action);
			}
			Map<String, Object> p = new LinkedHashMap<>();
			try {
				OperationResult result = view.invokeOperation(a.getString(1));
				p.put("type", result.isSuccess() ? 0 : 2);
				p.put("content", result.isSuccess() ? "操作成功" : "操作失败：" + a.getString(1));
				out.add(act("ShowNotificationMsg", p));
			} catch (RuntimeException e) {
				p.put("errorTitle", "操作失败：" + a.getString(1));
				p.put("errorInfo", e.getMessage());
				out.add(act("showErrMsg", p));
			}
		}
		return JSON.toJSONString(out);
	}

	private static Map<String, Object> act(String name, Map<String, Object> params) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("a", name);
		m.put("p", Collections.singletonList(params));
		return m;
	}
}
