// Stand-in for the product core's DataSource cache: a data source (isc_data_source) and its database link.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class DataSource {
	private final DynamicObject row;

	private DataSource(DynamicObject row) {
		this.row = row;
	}

	public static DataSource get(long id) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "isc_data_source");
		if (row == null) {
			throw new IscBizException("数据源(" + id + ")不存在。");
		}
		return new DataSource(row);
	}

	public long getDbLink() {
		return row.getLong("dblink");
	}
}
