// Stand-in for the product core's DataCopyTrigger cache: a data copy trigger (isc_data_copy_trigger row) by id; a missing one is an error.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.util.except.IscBizException;

public class DataCopyTrigger {
	private DataCopyTrigger() {
	}

	public static DynamicObject get(long id) {
		DynamicObject row = DynamicObjectCacheProxy.getById(id, "isc_data_copy_trigger");
		if (row == null) {
			throw new IscBizException(String.format("启动方案（%s）不存在。", id));
		}
		return row;
	}
}
