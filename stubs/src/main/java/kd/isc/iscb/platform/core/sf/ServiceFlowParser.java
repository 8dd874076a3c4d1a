// Stand-in for the product core's ServiceFlowParser: the flow of a released version (isc_service_flow_r), read
// from its define: attributes, resources (Resource), variables (their define maps), nodes and links. The flow and
// its variables are the flow model's Flow and Variable (kd.isc.iscb.util.flow.core), reached through UtilTypes.
package kd.isc.iscb.platform.core.sf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ServiceFlowParser {
	static final String MODEL = "kd.isc.iscb.util.flow.core.";

	/** The flow (a kd.isc.iscb.util.flow.core.Flow) of a released version. */
	public static <T> T getFlow(long releasedId) {
		Map<String, Object> define = ServiceFlowReleaser.getDiagramJson(releasedId);
		Map<String, Object> attributes = new LinkedHashMap<>(define);
		Map<String, Object> resources = new LinkedHashMap<>();
		for (Map<String, Object> r : list(define.get("resources"))) {
			resources.put(D.s(r.get("name")), new Resource(r));
		}
		attributes.put("resources", resources);
		Map<String, Object> variables = new LinkedHashMap<>();
		for (Map<String, Object> v : list(define.get("variables"))) {
			variables.put(D.s(v.get("name")), variable(v));
		}
		String id = String.valueOf(releasedId);
		Map<String, Function<Object[], Object>> methods = new HashMap<>();
		methods.put("getAttribute", a -> attributes.get(D.s(a[0])));
		methods.put("getVariables", a -> variables);
		methods.put("getId", a -> id);
		methods.put("dumpMicroPrograms", a -> dump(define));
		return UtilTypes.implement(MODEL + "Flow", methods);
	}

	/** The service flow (isc_service_flow) that a flow was released from. */
	public static long getServiceFlowId(Object flow) {
		long id = D.l(UtilTypes.call(flow, MODEL + "Flow", "getAttribute", "flow_id"));
		if (id == 0L) {
			throw new IscBizException("服务流程发布版本(" + UtilTypes.call(flow, MODEL + "Flow", "getId") + ")没有所属的服务流程。");
		}
		return id;
	}

	/** The newest released version of a service flow. */
	public static long findReleasedFlowId(long flowId) {
		DynamicObject[] rows = BusinessDataServiceHelper.load(ServiceFlowReleaser.RELEASED, "id,version",
				new QFilter[] { new QFilter("flow", "=", flowId) }, "version desc", 1);
		if (rows.length == 0) {
			throw new IscBizException("服务流程(" + flowId + ")尚未发布。");
		}
		return D.l(rows[0].getPkValue());
	}

	/** A variable (a kd.isc.iscb.util.flow.core.Variable) from its define: name, title, category, type, is_array... */
	static Object variable(Map<String, Object> define) {
		Map<String, Function<Object[], Object>> methods = new HashMap<>();
		methods.put("getAttribute", a -> "define".equals(a[0]) ? define : define.get(D.s(a[0])));
		methods.put("getName", a -> D.s(define.get("name")));
		methods.put("getTitle", a -> D.s(define.get("title")));
		return UtilTypes.implement(MODEL + "Variable", methods);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Object value) {
		List<Map<String, Object>> list = new ArrayList<>();
		if (value instanceof List) {
			for (Object o : (List<Object>) value) {
				list.add((Map<String, Object>) o);
			}
		} else if (value instanceof Map) {
			for (Object o : ((Map<String, Object>) value).values()) {
				list.add((Map<String, Object>) o);
			}
		}
		return list;
	}

	/** One line per node (id, type, title), then its outgoing links with their conditions. */
	private static String dump(Map<String, Object> define) {
		StringBuilder sb = new StringBuilder();
		List<Map<String, Object>> links = list(define.get("links"));
		for (Map<String, Object> node : list(define.get("nodes"))) {
			sb.append(node.get("id")).append(": ").append(node.get("type")).append(' ').append(D.s(node.get("title"))).append('\n');
			for (Map<String, Object> link : links) {
				if (D.s(node.get("id")).equals(D.s(link.get("source")))) {
					sb.append("\t-> ").append(link.get("target")).append(" (").append(link.get("type")).append(')');
					if (D.s(link.get("condition")) != null) {
						sb.append(" if ").append(link.get("condition"));
					}
					sb.append('\n');
				}
			}
		}
		return sb.toString();
	}
}
