// Stand-in for the product core's DataSource cache: a data source (isc_data_source) by id or number, and its database link.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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

	public static DataSource get(String number) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle("isc_data_source", "id",
				new QFilter[] { new QFilter("number", "=", number) });
		if (row == null) {
			throw new IscBizException("数据源(" + number + ")不存在。");
		}
		return new DataSource(row);
	}

	public long getDbLink() {
		return row.getLong("dblink");
	}

	public String getNumber() {
		return row.getString("number");
	}

	/** The data source's row. */
	public DynamicObject getConfig() {
		return row;
	}
}
