// Stand-in for the product core's DataCompTask: creates an execution (isc_data_comp_exe) of a data comparison,
// unless one of the same comparison is still running.
package kd.isc.iscb.platform.core.datacomp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;

public class DataCompTask {
	public enum InitType {
		MANUAL, TIMER
	}

	public static DynamicObject create(DynamicObject dataComp, Map<String, Object> params, InitType type) {
		QFilter running = new QFilter("data_comp", "=", dataComp.getPkValue()).and("state", "=", "R");
		if (QueryServiceHelper.exists("isc_data_comp_exe", new QFilter[] { running })) {
			return null;
		}
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe");
		exe.set("data_comp", dataComp.getPkValue());
		exe.set("state", "R");
		exe.set("init_type", type.name());
		exe.set("params", params == null ? null : Json.toString(params));
		SaveServiceHelper.save(new DynamicObject[] { exe });
		return exe;
	}
}
