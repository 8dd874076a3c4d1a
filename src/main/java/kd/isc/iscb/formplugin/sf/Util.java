/*
 * Helpers for service flow diagram forms. The diagram definition is kept as JSON text in the page
 * cache under "define", read back, and searched by node or link id. The definition is used to open
 * element editors or block editors, which inherit the current flow context. Read-only diagrams for
 * a released flow or a process instance are built by diagram and opened as isc_service_flow_editor
 * tabs. Opening an editor depends on the definition having been cached first, because
 * getDefineFromCache fails when the cached text parses to null.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 服务流程图编辑的工具：流程图定义在页面缓存中的存取、节点和连线的查找、节点编辑器与节点块的打开，
 * 以及已发布流程和流程实例的流程图。
 * <p>
 * 节点类型X的编辑器是表单 isc_sf_x_editor（类型名转为小写下划线形式，如 EventStarter → isc_sf_event_starter_editor）；
 * 节点块由 isc_sf_block_editor 编辑；流程图在 isc_service_flow_editor 中查看。
 */
public class Util {
	private static final String DEFINE = "define";
	private static final String EDITOR = "editor";
	private static final String FLOW_EDITOR = "isc_service_flow_editor";

	private Util() {
	}

	/** 下拉项的标题：有描述时为“描述(名称)”，否则为名称 */
	public static String getVarOrResName(String title, String name) {
		// A title that D.s maps to null falls back to the bare name; title "Customer" with name
		// "cust" gives "Customer(cust)".
		return D.s(title) == null ? name : title + "(" + name + ")";
	}

	/** 把流程图定义交给流程图控件 */
	public static void setEditorData(AbstractFormPlugin plugin, Map<String, Object> define, boolean editable) {
		Map<String, Object> data = new HashMap<>(3);
		// The control receives an init command carrying the whole definition and whether it may be
		// edited.
		data.put("cmd", "init");
		data.put(DEFINE, define);
		data.put("editable", editable);
		CustomControl editor = plugin.getControl(EDITOR);
		editor.setData(data);
	}

	public static void saveDefineToCache(AbstractFormPlugin plugin, Map<String, Object> define) {
		// The definition is stored as JSON text, and each call overwrites the previous one.
		plugin.getView().getPageCache().put(DEFINE, Json.toString(define));
	}

	public static String getDefineStringFromCache(AbstractFormPlugin plugin) {
		return plugin.getView().getPageCache().get(DEFINE);
	}

	public static Map<String, Object> getDefineFromCache(AbstractFormPlugin plugin) {
		Map<String, Object> define = Json.toObject(getDefineStringFromCache(plugin));
		// A null parse result means the cached definition is missing, so the user is asked to
		// reopen the form.
		if (define == null) {
			throw new IscBizException("流程图定义已失效，请重新打开。");
		}
		return define;
	}

	/** 流程图中的节点，不存在时为null */
	public static Map<String, Object> findNode(Map<String, Object> define, Object id) {
		return element(define, "nodes", id);
	}

	/** 流程图中的连线，不存在时为null */
	public static Map<String, Object> findLink(Map<String, Object> define, Object id) {
		return element(define, "links", id);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> element(Map<String, Object> define, String kind, Object id) {
		Object elements = define.get(kind);
		// nodes and links are maps keyed by id string, so a numeric id 5 looks up "5". A missing
		// section or a null id yields null.
		if (!(elements instanceof Map) || id == null) {
			return null;
		}
		return (Map<String, Object>) ((Map<String, Object>) elements).get(String.valueOf(id));
	}

	/** 打开流程元素（args中的id、type）的编辑器，传入元素的定义；关闭时回调event */
	public static void openEditor(AbstractFormPlugin plugin, String event, Map<String, Object> args, boolean editable) {
		Map<String, Object> define = getDefineFromCache(plugin);
		Object id = args.get("id");
		// Nodes are searched before links, so an id present in both resolves to the node.
		Map<String, Object> element = findNode(define, id);
		if (element == null) {
			element = findLink(define, id);
		}
		if (element == null) {
			throw new IscBizException("流程元素(" + id + ")不存在。");
		}
		String type = D.s(element.get("type"));
		if (type == null) {
			throw new IscBizException("流程元素(" + id + ")没有类型。");
		}
		// The editor gets a shallow copy of the element, so adding flow, released_id and editable
		// leaves the cached element map unchanged.
		Map<String, Object> params = new HashMap<>(element);
		inherit(plugin, params, editable);
		FormOpener.showForm(plugin, editorOf(type), D.s(element.get("title")), params, event);
	}

	/** 打开节点块（args中的id）的流程图，传入其内部流程图subNode；关闭时回调event */
	public static void openBlock(AbstractFormPlugin plugin, Map<String, Object> args, String event, boolean editable) {
		Object id = args.get("id");
		Map<String, Object> node = findNode(getDefineFromCache(plugin), id);
		if (node == null) {
			throw new IscBizException("节点块(" + id + ")不存在。");
		}
		Map<String, Object> params = new HashMap<>(4);
		params.put("id", id);
		Object subNode = node.get("subNode");
		// subNode is passed as JSON text: a string or null goes as it is, and a map or list is
		// serialised.
		params.put("subNode", subNode == null || subNode instanceof String ? subNode : Json.toString(subNode));
		inherit(plugin, params, editable);
		FormOpener.showForm(plugin, "isc_sf_block_editor", D.s(node.get("title")), params, event);
	}

	/** 编辑器所在流程：设计期的流程（flow），或已发布的流程（released_id） */
	private static void inherit(AbstractFormPlugin plugin, Map<String, Object> params, boolean editable) {
		// The opened form takes the current form's flow and released_id custom parameters, so
		// nested editors stay bound to the same flow.
		Map<String, Object> own = plugin.getView().getFormShowParameter().getCustomParams();
		params.put("flow", own.get("flow"));
		params.put("released_id", own.get("released_id"));
		params.put("editable", editable);
	}

	static String editorOf(String type) {
		// Inserts an underscore before each capital that follows a lowercase letter or digit, then
		// lowercases the result. EventStarter becomes isc_sf_event_starter_editor, and
		// SubFlowStarter becomes isc_sf_sub_flow_starter_editor.
		return "isc_sf_" + type.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase() + "_editor";
	}

	/** 查看已发布流程的流程图 */
	public static void openFlowDiagram(AbstractFormPlugin plugin, long releasedId, String tag) {
		DynamicObject released = BusinessDataServiceHelper.loadSingle(releasedId, "isc_service_flow_r");
		if (released == null) {
			throw new IscBizException("服务流程发布版本(" + releasedId + ")不存在。");
		}
		Map<String, Object> params = diagram(releasedId, tag);
		params.put("version", released.get("version"));
		FormOpener.showTabForm(plugin, FLOW_EDITOR, D.s(released.get("number")), params, null);
	}

	/** 查看流程实例的流程图：所属发布版本的版本号和名称，各节点的执行状态（acts）和走过的连线（trans） */
	public static void openProcessDiagram(AbstractFormPlugin plugin, long procInstId, String tag) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst");
		if (inst == null) {
			throw new IscBizException("流程实例(" + procInstId + ")不存在。");
		}
		Object flow = inst.get("flow");
		// The flow reference is used first; flow_id is the fallback when flow is null.
		long releasedId = D.l(flow == null ? inst.get("flow_id") : flow);
		Map<String, Object> params = diagram(releasedId, tag);
		// Unlike openFlowDiagram, a missing released version is tolerated here; only version and
		// name are then left out.
		DynamicObject released = BusinessDataServiceHelper.loadSingle(releasedId, "isc_service_flow_r");
		if (released != null) {
			params.put("version", released.get("version"));
			params.put("name", released.get("name"));
		}
		// acts and trans come from the instance's context JSON, and both are passed as null when
		// it parses to null.
		Map<String, Object> context = Json.toObject(inst.getString("context_tag"));
		params.put("proc_inst_id", procInstId);
		params.put("number", inst.get("number"));
		params.put("state", inst.get("state"));
		params.put("acts", context == null ? null : context.get("acts"));
		params.put("trans", context == null ? null : context.get("trans"));
		FormOpener.showTabForm(plugin, FLOW_EDITOR, D.s(inst.get("number")), params, null);
	}

	private static Map<String, Object> diagram(long releasedId, String tag) {
		Map<String, Object> params = new HashMap<>();
		params.put("released_id", releasedId);
		// Every diagram opened this way is read-only and carries the caller's tag unchanged.
		params.put("diagram", ServiceFlowReleaser.getDiagramJson(releasedId));
		params.put("editable", false);
		params.put("tag", tag);
		return params;
	}
}
