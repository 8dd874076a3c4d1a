// Stand-in for the product core's DataCopySchema cache: a data copy schema (isc_data_copy row) by id; a missing one is an error.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.util.except.IscBizException;

public class DataCopySchema {
	private DataCopySchema() {
	}

	public static DynamicObject get(long id) {
		DynamicObject row = DynamicObjectCacheProxy.getById(id, "isc_data_copy");
		if (row == null) {
			throw new IscBizException(String.format("数据复制方案（%s）不存在。", id));
		}
		return row;
	}
}
