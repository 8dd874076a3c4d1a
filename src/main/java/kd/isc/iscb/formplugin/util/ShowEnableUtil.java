/*
 * Answers whether any isc_base_schema record references a given integration object.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按钮是否可用的判断工具
 */
public class ShowEnableUtil {

	private ShowEnableUtil() {
	}

	/**
	 * 集成对象是否已有基础资料模型（isc_base_schema）
	 */
	public static boolean IsBaseSchemaExist(long dataSchemaId) {
		// An id of 0 short-circuits to false without running a query.
		return dataSchemaId != 0 && QueryServiceHelper.exists("isc_base_schema",
				new QFilter[] { new QFilter("data_schema", "=", dataSchemaId) });
	}
}
