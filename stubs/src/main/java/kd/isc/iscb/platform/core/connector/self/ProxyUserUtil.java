// Stand-in for the product core's ProxyUserUtil: a request context of another user (a bos_user row), to act for that user.
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ProxyUserUtil {
	private ProxyUserUtil() {
	}

	/** A new context for the user (by id, else by number), not yet current; the current context itself when no user is named. */
	public static RequestContext createRequestContext(RequestContext current, String userId) {
		String user = D.s(userId);
		if (user == null || "0".equals(user.trim())) {
			return current;
		}
		DynamicObject row = user.trim().matches("\\d{1,18}") ? BusinessDataServiceHelper.loadSingle(Long.valueOf(user.trim()), "bos_user") : null;
		if (row == null) {
			row = BusinessDataServiceHelper.loadSingle("bos_user", "id,name", new QFilter[] { new QFilter("number", "=", user.trim()) });
		}
		if (row == null) {
			throw new IscBizException(String.format("用户（%s）不存在。", userId));
		}
		RequestContext rc = new RequestContext();
		rc.setUserId(String.valueOf(D.l(row.getPkValue())));
		rc.setUserName(row.getString("name"));
		return rc;
	}
}
