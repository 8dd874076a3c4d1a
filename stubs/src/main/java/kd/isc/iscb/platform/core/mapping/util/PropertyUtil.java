// Stand-in for the product core's PropertyUtil: the id of the integration object with a number in a data source.
package kd.isc.iscb.platform.core.mapping.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class PropertyUtil {
	/** 0 when the data source has no object of that number. */
	public static long getMetaIdByNumber(long dataSourceId, String number) {
		if (number == null) {
			return 0L;
		}
		DynamicObject meta = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id",
				new QFilter[] { new QFilter("group", "=", dataSourceId), new QFilter("number", "=", number) });
		return meta == null ? 0L : D.l(meta.getPkValue());
	}
}
