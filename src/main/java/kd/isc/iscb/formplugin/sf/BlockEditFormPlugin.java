/*
 * Lets a user edit the flow diagram inside a node block and hand it back to the parent form. The
 * diagram comes from the "subNode" custom parameter, or from a built-in start/end diagram, and is
 * copied into the page cache when the form binds. Each editor event then reads the cached copy,
 * changes it under a page-scoped lock and writes it back. On OK, an editable form prefixes every
 * node and link id with the block id and returns the result to the parent. On cancel, the form
 * asks for confirmation first if the cached diagram no longer matches the loaded one.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class BlockEditFormPlugin extends AbstractFormPlugin implements Const {
	private static final String BTNCANCEL = "btncancel";
	private static final String VIEW_BLOCK = "viewBlock";
	// 传递回父界面的数据
	public static final String SUB_NODE = "subNode";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> define = loadDefine();

		// Read-only forms still show the diagram; the flag only reaches the editor here.
		boolean editable = isEditable();
		Util.setEditorData(this, define, editable);
		// 打开编辑后，直接将父表单传来的节点块数据给保存到缓存中
		Util.saveDefineToCache(this, define);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok", BTNCANCEL);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if (src instanceof Button) {
			buttonClick((Button) src);
		}

	}

	/**
	 * 按钮事件监听器
	 */
	private void buttonClick(Button src) {
		if ("btnok".equals(src.getKey())) {
			saveBlockDefine();
		} else if (BTNCANCEL.equals(src.getKey())) {
			// A change is detected by comparing the JSON of the diagram as first passed in with
			// the cached string, so any edit event that touched the cache triggers the prompt.
			// Read-only forms close without asking.
			if (isEditable() && !Json.toString(loadDefine()).equals(Util.getDefineStringFromCache(this))) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancel", this);
				getView().showConfirm(
						ResManager.loadKDString("节点块内流程图已更改，是否放弃？", "BlockEditFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, confirmCallBacks);
			} else {
				getView().close();
			}
		}
	}

	/**
	 * 保存模板编辑
	 */
	private void saveBlockDefine() {
		// A read-only form closes without returning anything, so the parent keeps its old block
		// definition.
		if (isEditable()) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			Map<String, Object> subNode = getSubNode();
			// The parent gets back its own custom parameters with the rewritten diagram added
			// under SUB_NODE.
			params.put(SUB_NODE, subNode);
			getView().returnDataToParent(params);
		}
		getView().close();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only a Yes answer to the "cancel" prompt closes the form; No leaves the edits in place.
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		if ("cancel".equals(evt.getCallBackId())) {
			getView().close();
		}
	}

	/**
	 * 获取节点块内部流程控制数据.id
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getSubNode() {
		// Works on a fresh parse of the cached string, so prefixing ids here does not change the
		// cached diagram itself.
		Map<String, Object> subNode = (Map<String, Object>) Json.toObject(Util.getDefineStringFromCache(this));
		Map<String, Object> nodes = (Map<String, Object>) subNode.get("nodes");
		Map<String, Object> links = (Map<String, Object>) subNode.get("links");
		// Links are passed with isLink true so their source and target are rewritten along with
		// their id, and they keep pointing at the renamed nodes.
		Map<String, Object> rLinks = replaceId(links, true);
		Map<String, Object> rNodes = replaceId(nodes, false);
		subNode.put("nodes", rNodes);
		subNode.put("links", rLinks);
		return subNode;
	}

	/**
	 * 重新写节点块内部流程数据的id，便于区别。
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> replaceId(Map<String, Object> map, boolean isLink) {
		// A diagram without nodes or links yields an empty immutable map in its place.
		if (map == null) {
			return Collections.emptyMap();
		}
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		String pri = D.s(params.get("id")) + '_';
		Map<String, Object> lh = new LinkedHashMap<String, Object>();
		// Keys that already carry the prefix are kept as they are, so saving twice does not prefix
		// twice. For block id "5", key "1" becomes "5_1" and "5_1" stays "5_1".
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (!entry.getKey().startsWith(pri)) {
				// The value must be a LinkedHashMap for this cast to succeed. It is mutated in
				// place, so the entry put under the new key already carries the rewritten ids.
				Map<String, Object> linkedHashMap = (LinkedHashMap<String, Object>) entry.getValue();
				lh.put(getStringName(entry.getKey()), entry.getValue());
				getValueMap(isLink, linkedHashMap);
				continue;
			}
			lh.put(entry.getKey(), entry.getValue());
		}
		return lh;
	}

	/**
	 * 重新写节点块内部流程数据的id，便于区别。
	 */
	private void getValueMap(boolean isLink, Map<String, Object> linkedHashMap) {
		// Only id, source and target are rewritten; other fields of the element are left
		// untouched.
		linkedHashMap.put("id", getStringName(linkedHashMap.get("id")));
		if (isLink) {
			linkedHashMap.put("source", getStringName(linkedHashMap.get("source")));
			linkedHashMap.put("target", getStringName(linkedHashMap.get("target")));
		}
	}

	/**
	 * 给节点块内部流程数据的id加上节点块id前缀（已有前缀则不变）
	 */
	private String getStringName(Object name) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// Prefix is the block's "id" custom parameter followed by an underscore.
		String pri = D.s(params.get("id")) + '_';
		if (!D.s(name).startsWith(pri)) {
			return pri + name;
		} else {
			return D.s(name);
		}
	}

	/**
	 * 校验编辑状态
	 */
	protected boolean isEditable() {
		// Everything that changes the diagram or returns data checks this flag.
		return D.x(getView().getFormShowParameter().getCustomParam("editable"));
	}

	/**
	 * 加载节点块内部的流程图内容（已经存储好的或者默认的）
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> loadDefine() {
		String define = D.s(getView().getFormShowParameter().getCustomParam(SUB_NODE));
		// Falls back to the built-in two-node diagram when no block content was passed in.
		if (define == null) {
			return (Map<String, Object>) Json.toObject(getDefaultDiagram());
		}
		return (Map<String, Object>) Json.toObject(define);
	}

	/**
	 * 监听
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String event = e.getEventName();

		if ("open_editor".equals(event)) {
			// Opening a node editor or a nested block is delegated to Util with the current
			// editable flag; their results come back through closedCallBack.
			Util.openEditor(this, event, (Map<String, Object>) Json.toObject(e.getEventArgs()), isEditable());
		} else if (VIEW_BLOCK.equals(event)) {
			Util.openBlock(this, (Map<String, Object>) Json.toObject(e.getEventArgs()), event, isEditable());
		} else if ("Ctrl+S".equals(event)) {
			// The keyboard shortcut behaves like the OK button: it returns the diagram and closes
			// the form.
			saveBlockDefine();
		} else {
			// Any other event name is treated as a diagram edit; names updateDefine does not know
			// raise an exception.
			updateDiagram(event, e.getEventArgs());
		}
	}

	/**
	 * 更新图形
	 */
	protected void updateDiagram(String event, String args) {
		// The lock is keyed by page id, so concurrent events from the same page do not interleave
		// their read-modify-write of the cached diagram. try-with-resources releases it
		// afterwards.
		try (DLock lock = DLock.create("/isc/sf/" + getView().getPageId()).fastMode()) {
			// Waits up to 300000 ms (five minutes) for the lock.
			lock.tryLock(300000L);
			Map<String, Object> define = Util.getDefineFromCache(this);
			updateDefine(define, event, args);
			Util.saveDefineToCache(this, define);
		}
	}

	/**
	 * 根据图形事件更新流程定义
	 */
	private void updateDefine(Map<String, Object> define, String event, String args) {
		if ("move_node".equals(event) || "node_resize".equals(event)) {
			updateNode(define, args);
		} else if ("path_change".equals(event) || "link_change".equals(event)) {
			updateLink(args, define);
		} else if ("add_node".equals(event)) {
			addNode(args, define);
		} else if ("drop_node".equals(event)) {
			dropNode(args, define);
		} else if ("add_link".equals(event)) {
			addLink(args, define);
		} else if ("drop_link".equals(event)) {
			dropLink(args, define);
		} else {
			throw new IllegalArgumentException("TODO - " + event);
		}
	}

	/**
	 * 删除连接
	 */
	private void dropLink(String args, Map<String, Object> define) {
		@SuppressWarnings("unchecked")
		Map<String, Object> links = (Map<String, Object>) define.get("links");
		// The event argument is the bare link id, not JSON.
		links.remove(args);
	}

	/**
	 * 添加连接
	 */
	@SuppressWarnings("unchecked")
	private void addLink(String args, Map<String, Object> define) {
		Map<String, Object> links = (Map<String, Object>) define.get("links");
		Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
		String id = (String) data.get("id");
		// putIfAbsent keeps an existing link. After a successful add, "count" records the id of
		// the element just added.
		if (links.putIfAbsent(id, data) == null) {
			define.put("count", id);
		} else {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("连接（%s）已存在！", "BlockEditFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), id));
		}
	}

	/**
	 * 删除节点
	 */
	@SuppressWarnings("unchecked")
	private void dropNode(String args, Map<String, Object> define) {
		Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
		// The event argument is the bare node id; links attached to the node are not removed here.
		nodes.remove(args);
	}

	/**
	 * 新增节点
	 */
	@SuppressWarnings("unchecked")
	private void addNode(String args, Map<String, Object> define) {
		Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
		Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
		String id = (String) data.get("id");
		// Same duplicate check as addLink: a reused node id raises an exception and leaves the
		// diagram unchanged.
		if (nodes.putIfAbsent(id, data) == null) {
			define.put("count", id);
		} else {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("节点（%s）已存在！", "BlockEditFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]), id));
		}
	}

	/**
	 * 更新连接
	 */
	@SuppressWarnings("unchecked")
	private void updateLink(String args, Map<String, Object> define) {
		Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
		// The id is removed before merging so it only selects the target and is never copied onto
		// the element.
		Object id = data.remove("id");
		Map<String, Object> link = Util.findLink(define, id);
		mergeElementDefine(link, data);
	}

	/**
	 * 更新节点
	 */
	@SuppressWarnings("unchecked")
	private void updateNode(Map<String, Object> define, String args) {
		Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
		Object id = data.remove("id");
		Map<String, Object> node = Util.findNode(define, id);
		mergeElementDefine(node, data);
	}

	/**
	 * 更新流程元素（节点、连接）定义
	 */
	protected void updateFlowDefine(Map<String, Object> define, Map<String, Object> data, Object id) {
		// Nodes are searched before links, so an id present in both resolves to the node.
		Map<String, Object> node = Util.findNode(define, id);
		// 节点定义
		if (node != null) {
			mergeElementDefine(node, data);
		}
		// 连接/链接
		else {
			Map<String, Object> link = Util.findLink(define, id);
			if (link == null) {
				throw new IllegalArgumentException(
						String.format(ResManager.loadKDString("流程元素(%s)不存在！", "BlockEditFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]), id));
			}
			mergeElementDefine(link, data);
		}
	}

	/**
	 * 合并流程元素定义
	 */
	private void mergeElementDefine(Map<String, Object> element, Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			// Shallow merge: keys in data overwrite those of the element, and keys absent from
			// data keep their old values.
			element.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * 刷新编辑器界面的定义（一般是指编辑的节点发生了改变）
	 */
	private void updateClientView(Map<String, Object> params, Object id) {
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("id", id);
		cmd.put("title", params.get("title"));
		// 刷新编辑器
		((CustomControl) this.getControl("editor")).setData(cmd);
	}

	/**
	 * 当节点编辑弹窗关闭时
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (!isEditable()) {
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) e.getReturnData();
		if (data != null) {
			// These keys describe the editing session rather than the element, so they are removed
			// before the remaining data is merged into the element definition.
			data.remove("flow");
			data.remove("editable");
			data.remove("released_id");
			Object id = data.remove("id");

			// Reads the cache, merges the returned data, saves and only then refreshes the client,
			// so the editor never shows a change the cache lacks.
			Map<String, Object> define = Util.getDefineFromCache(this);

			updateFlowDefine(define, data, id);

			Util.saveDefineToCache(this, define);

			updateClientView(data, id);
		}
	}

	/**
	 * 初始化默认的图形定义
	 */
	static private String getDefaultDiagram() {
		// The built-in diagram has a "SubFlowStarter" node "1" and an "End" node "2" stacked
		// vertically, no links, and "count" set to "2". The text is wrapped in parentheses and
		// parsed by Json.toObject in loadDefine.
		return String.format(
				"({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"%1$s\",\"type\":\"SubFlowStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},"
						+ "\"2\":{\"id\":\"2\",\"title\":\"%2$s\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},"
						+ "\"links\":{}})",
				ResManager.loadKDString("开始", "BlockEditFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]),
				ResManager.loadKDString("结束", "BlockEditFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
	}
}
