// Stand-in for the product core's ServiceFlow cache: a service flow (isc_service_flow row) by id; a missing one is an error.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.util.except.IscBizException;

public class ServiceFlow {
	private ServiceFlow() {
	}

	public static DynamicObject get(long id) {
		DynamicObject row = DynamicObjectCacheProxy.getById(id, "isc_service_flow");
		if (row == null) {
			throw new IscBizException(String.format("服务流程（%s）不存在。", id));
		}
		return row;
	}
}
