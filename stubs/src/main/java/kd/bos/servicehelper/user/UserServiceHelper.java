// Stand-in for the kd.bos platform's UserServiceHelper: the current user, its bos_user row where the store has one.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class UserServiceHelper {
	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	public static DynamicObject getCurrentUser(String fields) {
		DynamicObject user = Store.get("bos_user", getCurrentUserId());
		if (user == null) {
			user = new DynamicObject(Meta.type("bos_user"));
			user.set("id", getCurrentUserId());
			user.set("name", RequestContext.get().getUserName());
		}
		return user;
	}
}
