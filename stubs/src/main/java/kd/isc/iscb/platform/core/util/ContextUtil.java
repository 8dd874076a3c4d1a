// Stand-in for the product core's ContextUtil: acting as another user, the tenant's properties and new ids.
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;

public class ContextUtil {
	private ContextUtil() {
	}

	/** Makes the user's context current (the current one when no user is named) and returns it; callers restore theirs. */
	public static RequestContext restoreAndGetContext(RequestContext current, String userId) {
		RequestContext rc = ProxyUserUtil.createRequestContext(current, userId);
		RequestContext.set(rc);
		return rc;
	}

	/** A property of the tenant: here the one tenant's system property or environment variable. */
	public static String getTenantProperty(String key) {
		return SystemProperties.getWithEnv(key);
	}

	public static long newId() {
		return Store.newId();
	}
}
