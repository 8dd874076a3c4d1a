// Stand-in for the product core's SolutionSyncCloudUtil: likes, clicks and lists of solutions on the vendor's cloud
// resource centre, through PublicResourceUtil (HTTP). APIs under kapi/v2/kdec/iscb/isc_solution_center/:
// upload_enjoy (POST {id, enjoy, enjoyId, enjoyName} → data: likes), enjoy_count (GET id → data: likes),
// user_enjoy (GET id, enjoyId → data: liked), query_solution_by_id (GET id), upload_click (POST {id, userId}).
package kd.isc.iscb.platform.core.imp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.dt.D;

public class SolutionSyncCloudUtil {
	private static final Log LOG = LogFactory.getLog(SolutionSyncCloudUtil.class);
	private static final String API = "kapi/v2/kdec/iscb/isc_solution_center/";

	public static Map<String, Object> uploadSolutionEnjoy(long id, Map<String, Object> params) {
		Map<String, Object> body = new LinkedHashMap<>(params);
		body.put("id", id);
		return PublicResourceUtil.call("POST", API + "upload_enjoy", body);
	}

	public static Map<String, Object> getEnjoyCount(long id) {
		return PublicResourceUtil.call("GET", API + "enjoy_count", idParam(id));
	}

	public static boolean getCurrentUserEnjoy(long id) {
		Map<String, Object> params = idParam(id);
		params.put("enjoyId", RequestContext.get().getCurrUserId());
		return D.x(PublicResourceUtil.call("GET", API + "user_enjoy", params).get("data"));
	}

	/** Whether the solution is on the cloud; throws when it is not. */
	public static boolean checkCloudApi(long id) {
		if (PublicResourceUtil.toList(PublicResourceUtil.call("GET", API + "query_solution_by_id", idParam(id)).get("data")).isEmpty()) {
			throw new IscBizException("解决方案在云端不存在(" + id + ")。");
		}
		return true;
	}

	/** Counts a click on the solution; a tenant without a key or a cloud out of reach only goes to the log. */
	public static void uploadSolutionClickInfo(long id) {
		try {
			Map<String, Object> body = idParam(id);
			body.put("userId", RequestContext.get().getCurrUserId());
			PublicResourceUtil.call("POST", API + "upload_click", body);
		} catch (IscBizException e) {
			LOG.warn("方案点击量未上传：" + e.getMessage());
		}
	}

	public static List<Map<String, Object>> queryCloudSolutionList(String api, LinkedHashMap<String, Object> params) {
		return PublicResourceUtil.toList(PublicResourceUtil.call("POST", api, params).get("data"));
	}

	private static Map<String, Object> idParam(long id) {
		Map<String, Object> params = new HashMap<>();
		params.put("id", id);
		return params;
	}
}
