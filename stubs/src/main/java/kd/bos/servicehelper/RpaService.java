// Stand-in for the RPA application's RpaService (cloud rpac, app rpacp), which the platform reaches through
// DispatchServiceHelper: the RPA processes (rpa_process: number, name, version, the user who may run it, its input
// parameters in entry params) and robots (rpa_robot: agentNo, agentName, agentAlias, curOrgName, dataStatus,
// licStatus, agentOs, the processes it is bound to in entry processes: process) in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

final class RpaService {
	private RpaService() {
	}

	static Object invoke(String method, Object[] args) {
		switch (method) {
		case "getProcessList":
			return processes(args.length > 0 ? args[0] : null);
		case "getProcessParms":
			return params(String.valueOf(args[0]), String.valueOf(args[1]));
		case "getRobotList":
			return robots(String.valueOf(args[0]));
		default:
			throw new KDBizException("服务不可用：rpacp.RpaService." + method);
		}
	}

	/** The processes the user may run (those of no user, or of this one): id, number, name, version. */
	private static List<Map<String, Object>> processes(Object userId) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (DynamicObject p : Store.rows("rpa_process")) {
			String user = p.getString("user");
			if (user == null || user.equals(String.valueOf(userId))) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (String f : new String[] { "id", "number", "name", "version" }) {
					row.put(f, p.get(f));
				}
				list.add(row);
			}
		}
		return list;
	}

	/** The input parameters of a process's version: Name, Desc, Type, IsEmpty, Value, procVer. */
	private static List<Map<String, Object>> params(String number, String version) {
		for (DynamicObject p : Store.rows("rpa_process")) {
			if (number.equals(p.getString("number")) && version.equals(p.getString("version"))) {
				List<Map<String, Object>> list = new ArrayList<>();
				for (DynamicObject param : p.getDynamicObjectCollection("params")) {
					Map<String, Object> row = new LinkedHashMap<>(param.values());
					row.remove("id");
					list.add(row);
				}
				return list;
			}
		}
		throw new KDBizException("RPA流程（" + number + "，版本" + version + "）不存在。");
	}

	/** The robots bound to a process. */
	private static List<Map<String, Object>> robots(String processId) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (DynamicObject r : Store.rows("rpa_robot")) {
			for (DynamicObject bound : r.getDynamicObjectCollection("processes")) {
				if (processId.equals(bound.getString("process"))) {
					Map<String, Object> row = new LinkedHashMap<>(r.values());
					row.remove("processes");
					list.add(row);
					break;
				}
			}
		}
		return list;
	}
}
