// Stand-in for the product core's ServiceFlowParser: the flow of a released version (isc_service_flow_r), read
// from its define into the flow model (kd.isc.iscb.util.flow.core): a Flow with its attributes, resources (Resource),
// variables (Variable, with their define maps), nodes (NodeImpl) and links between them (TransitionImpl).
package kd.isc.iscb.platform.core.sf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;

public class ServiceFlowParser {
	/** The flow of a released version. */
	public static Flow getFlow(long releasedId) {
		Map<String, Object> define = ServiceFlowReleaser.getDiagramJson(releasedId);
		Map<String, Object> attributes = new LinkedHashMap<>(define);
		Map<String, Object> resources = new LinkedHashMap<>();
		for (Map<String, Object> r : list(define.get("resources"))) {
			resources.put(D.s(r.get("name")), new Resource(r));
		}
		attributes.put("resources", resources);
		Flow flow = new Flow(String.valueOf(releasedId), attributes);
		for (Map<String, Object> v : list(define.get("variables"))) {
			Map<String, Object> attrs = new LinkedHashMap<>(v);
			attrs.put("define", v);
			flow.addVariable(new Variable(D.s(v.get("name")), D.s(v.get("title")), attrs));
		}
		Map<String, NodeImpl> nodes = new HashMap<>();
		for (Map<String, Object> n : list(define.get("nodes"))) {
			NodeImpl node = new NodeImpl(D.s(n.get("id")), D.s(n.get("title")), D.s(n.get("type")));
			nodes.put(node.getId(), node);
			flow.addNode(node);
		}
		for (Map<String, Object> link : list(define.get("links"))) {
			NodeImpl source = nodes.get(D.s(link.get("source"))), target = nodes.get(D.s(link.get("target")));
			Transition.Type type = linkType(D.s(link.get("type")));
			if (source != null && target != null && type != null) {
				new TransitionImpl(type, source, target);
			}
		}
		return flow;
	}

	/** The service flow (isc_service_flow) that a flow was released from. */
	public static long getServiceFlowId(Flow flow) {
		long id = D.l(flow.getAttribute("flow_id"));
		if (id == 0L) {
			throw new IscBizException("服务流程发布版本(" + flow.getId() + ")没有所属的服务流程。");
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

	/** The kind of a link by its type in the define (none: a normal link); null for a kind the model does not know. */
	private static Transition.Type linkType(String type) {
		return switch (type == null ? "NormalTransition" : type) {
		case "NormalTransition" -> Transition.Type.NORMAL;
		case "CompensationTransition" -> Transition.Type.COMPENSATION;
		case "ErrorTransition" -> Transition.Type.ERROR;
		default -> null;
		};
	}
}
