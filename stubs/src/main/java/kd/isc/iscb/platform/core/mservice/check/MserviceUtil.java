// Stand-in for the product core's MserviceUtil: checks a service type (isc, isv, bos, biz) and its factory: a class
// name that is on the class path and declares its services.
package kd.isc.iscb.platform.core.mservice.check;

import java.util.Arrays;

import kd.isc.iscb.platform.core.mservice.ServiceFactories;
import kd.isc.iscb.util.except.IscBizException;

public class MserviceUtil {
	public static CheckResult checkFactory(String type, String factory) {
		if (!Arrays.asList("isc", "isv", "bos", "biz").contains(type)) {
			return new CheckResult("服务类型不正确：" + type);
		}
		if (factory == null || !factory.trim().matches("([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*")) {
			return new CheckResult("服务工厂应为类的全名：" + factory);
		}
		try {
			ServiceFactories.services(factory.trim());
			return new CheckResult(null);
		} catch (IscBizException e) {
			return new CheckResult(e.getMessage());
		}
	}
}
