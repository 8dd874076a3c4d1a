// Stand-in for the product core's SignalManager: a cancel signal for a task stage, a data copy execution or a data comparison.
package kd.isc.iscb.platform.core.task;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Tasks run at once here, so what the signal finds still created (C) or running (R) in the store has no task left
 * behind it: it is marked cancelled (X).
 */
public class SignalManager {
	private static final String[] ENTITIES = { "isc_data_copy_taskstage", "isc_data_copy_execution", "isc_data_comp_exe" };

	public static void sendCancelSignal(String id) {
		for (String entity : ENTITIES) {
			DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
			String state = row == null ? null : row.getString("state");
			if ("C".equals(state) || "R".equals(state)) {
				row.set("state", "X");
				row.set("end_time", new Timestamp(System.currentTimeMillis()));
				SaveServiceHelper.save(new DynamicObject[] { row });
			}
		}
	}
}
