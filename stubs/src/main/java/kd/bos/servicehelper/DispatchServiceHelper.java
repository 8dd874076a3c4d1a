// Stand-in for the kd.bos platform's DispatchServiceHelper: calls a service of another application. Other
// applications are not part of the console host: the call is refused with a clear error; only the RPA
// application's RpaService has a stand-in on the store.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String service, String method, Object... args) {
		if ("rpacp".equals(appId) && "RpaService".equals(service)) {
			return RpaService.invoke(method, args);
		}
		throw new KDBizException("服务不可用：" + appId + "." + service + "." + method);
	}

	public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
		// Every call fails here, even for rpacp, while the platform's helper calls the named
		// service of that application.
		throw new KDBizException("服务不可用：" + appId + "." + service + "." + method);
	}
}
