// Stand-in for the kd.bos platform's DispatchServiceHelper: calls a service of another application. Other
// applications are not part of the console host: the call is refused with a clear error.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String service, String method, Object... args) {
		throw new KDBizException("服务不可用：" + appId + "." + service + "." + method);
	}

	public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
		throw new KDBizException("服务不可用：" + appId + "." + service + "." + method);
	}
}
