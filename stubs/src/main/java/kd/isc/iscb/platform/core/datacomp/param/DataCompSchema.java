// Stand-in for the product core's DataCompSchema: a data comparison (isc_data_comp) by id.
package kd.isc.iscb.platform.core.datacomp.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class DataCompSchema {
	public static DynamicObject get(long id) {
		DynamicObject comp = BusinessDataServiceHelper.loadSingle(id, "isc_data_comp");
		if (comp == null) {
			throw new IscBizException("数据对比方案(" + id + ")不存在。");
		}
		return comp;
	}
}
