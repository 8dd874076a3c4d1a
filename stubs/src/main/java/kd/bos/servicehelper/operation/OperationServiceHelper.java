// Stand-in for the kd.bos platform's OperationServiceHelper: runs an operation on rows of the store
// (save, delete, enable, disable; any other key leaves the rows as they are). A row that others refer to is not deleted.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String key, String entity, DynamicObject[] rows, OperateOption option) {
		OperationResult result = new OperationResult();
		for (DynamicObject row : rows) {
			if ("delete".equals(key)) {
				Store.delete(entity, row.getPkValue());
			} else {
				status(key, row);
				Store.save(row);
			}
			result.getSuccessPkIds().add(row.getPkValue());
		}
		return result;
	}

	public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
		OperationResult result = new OperationResult();
		for (Object pk : pks) {
			DynamicObject row = Store.get(entity, pk);
			if (row == null) {
				result.addError("数据(" + pk + ")不存在。");
				continue;
			}
			String referrer = "delete".equals(key) ? Store.referrer(entity, pk) : null;
			if (referrer != null) {
				result.addError("数据(" + pk + ")被" + referrer + "引用，不能删除。");
				continue;
			}
			if ("delete".equals(key)) {
				Store.delete(entity, pk);
			} else if (status(key, row)) {
				Store.save(row);
			}
			result.getSuccessPkIds().add(pk);
		}
		return result;
	}

	private static boolean status(String key, DynamicObject row) {
		if ("enable".equals(key) || "disable".equals(key)) {
			row.set("enable", "enable".equals(key) ? "1" : "0");
			return true;
		}
		return "save".equals(key);
	}
}
