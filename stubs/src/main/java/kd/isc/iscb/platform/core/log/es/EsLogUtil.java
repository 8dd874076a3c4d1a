// Stand-in for the product core's EsLogUtil: logs archived to the search log (isc_es_log_item: billtype, billId,
// content = the archived row as JSON), found by id, and put back into their entity.
package kd.isc.iscb.platform.core.log.es;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class EsLogUtil {
	private static final String ITEM = "isc_es_log_item";

	/** The archived log of a row (by the log's id or the row's id): its billtype and billId. */
	public static DynamicObject queryIDAndType(Object id) {
		DynamicObject item = BusinessDataServiceHelper.loadSingle(ITEM, "id,billtype,billId",
				new QFilter[] { new QFilter("id", "=", D.l(id)).or(new QFilter("billId", "=", D.l(id))) });
		if (item == null) {
			throw new IscBizException("历史日志(" + id + ")不存在。");
		}
		return item;
	}

	/** Puts the archived row back into its entity; an execution log brings back its execution too. */
	public static void revertObjAndSave(String billType, long billId) {
		DynamicObject item = BusinessDataServiceHelper.loadSingle(ITEM, "id,billtype,billId,content",
				new QFilter[] { new QFilter("billtype", "=", billType).and(new QFilter("billId", "=", billId)) });
		if (item == null) {
			throw new IscBizException("历史日志中没有" + billType + "(" + billId + ")。");
		}
		Map<String, Object> content = Json.toObject(item.getString("content"));
		if (content == null) {
			throw new IscBizException("历史日志(" + item.getPkValue() + ")没有内容。");
		}
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(billType);
		DynamicObjectUtil.fill(row, content);
		row.set("id", billId);
		SaveServiceHelper.save(new DynamicObject[] { row });
		Object ref = content.get("execution");
		long execution = D.l(ref instanceof Map ? ((Map<?, ?>) ref).get("id") : ref);
		if ("isc_data_copy_exec_log".equals(billType) && execution != 0L && !QueryServiceHelper.exists("isc_data_copy_execution", execution)) {
			revertObjAndSave("isc_data_copy_execution", execution);
		}
	}
}
