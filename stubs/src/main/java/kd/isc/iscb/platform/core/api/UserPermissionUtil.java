// Stand-in for the product core's UserPermissionUtil: only an administrator (bos_user.isadmin) may clear logs.
package kd.isc.iscb.platform.core.api;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class UserPermissionUtil {
	public static void checkUserPermission() {
		long userId = RequestContext.get().getCurrUserId();
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		if (user == null || !user.getBoolean("isadmin")) {
			throw new IscBizException("当前用户（" + (user == null ? userId : user.getString("name")) + "）不是管理员，没有清理日志的权限。");
		}
	}
}
