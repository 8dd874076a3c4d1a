// Stand-in for the product core's SimpleValueTypeConfig cache: a simple value type (isc_type_simple_value row) by number.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.util.except.IscBizException;

public class SimpleValueTypeConfig {
	private SimpleValueTypeConfig() {
	}

	public static DynamicObject getByNumber(String number) {
		DynamicObject row = DynamicObjectCacheProxy.getByNumber("isc_type_simple_value", number);
		if (row == null) {
			throw new IscBizException(String.format("简单值类型（%s）不存在。", number));
		}
		return row;
	}
}
