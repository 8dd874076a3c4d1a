// Stand-in for the product core's PublicResourceUtil: the client of the vendor's cloud resource centre. The cloud is
// not reached here: like a licence server, it always refuses the tenant's application key.
package kd.isc.iscb.platform.core.solution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class PublicResourceUtil {
	private static final String NEW_APPLY = "res_pub_thirdapp_apply";
	private static final String REFUSAL = "当前租户未申请云资源中心的应用密钥，或密钥已失效。";

	/** True when the tenant holds an application key of the cloud resource centre; throws otherwise. */
	public static boolean checkAppInfo() {
		appInfo();
		return true;
	}

	/** Whether the key was applied for on the new application form. */
	public static boolean checkNewAppInfoExist() {
		return QueryServiceHelper.exists(NEW_APPLY, new QFilter[] { new QFilter("appid", "is not null", null) });
	}

	public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> params) {
		return toList(call("GET", api, params).get("data"));
	}

	/** The tenant's key of the cloud resource centre: none is accepted here, as the cloud is not reached. */
	static DynamicObject appInfo() {
		throw new IscBizException(REFUSAL);
	}

	/** Calls an API of the cloud resource centre: refused, as no key is accepted here. */
	public static Map<String, Object> call(String method, String api, Map<String, ?> params) {
		appInfo();
		return Collections.emptyMap();
	}

	/** The rows of an answer's data: a list, {rows: [...]} or one map. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> toList(Object data) {
		List<Map<String, Object>> list = new ArrayList<>();
		if (data instanceof Map && ((Map<?, ?>) data).get("rows") instanceof List) {
			data = ((Map<?, ?>) data).get("rows");
		}
		if (data instanceof Map) {
			list.add((Map<String, Object>) data);
		} else if (data instanceof List) {
			for (Object o : (List<?>) data) {
				list.add((Map<String, Object>) o);
			}
		}
		return list;
	}
}
