// Stand-in for the product core's ExecutionData: runs an operation (save, delete, enable, disable ...) on a row of
// this system's store; a failed operation is an error.
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.except.IscBizException;

public class ExecutionData {
	private ExecutionData() {
	}

	public static void execute(DynamicObject row, String operation) {
		if (row == null) {
			throw new IscBizException("数据不存在。");
		}
		CommonUtil.check(OperationServiceHelper.executeOperate(operation, row.getDynamicObjectType().getName(),
				new DynamicObject[] { row }, OperateOption.create()));
	}
}
