/*
 * Sets up a debugger console form before binding: a read-only script editor and a tree of
 * debuggable resources. The editor gets only the base keywords from keys.js, empty tips and
 * keyword sets, a fixed 570x350 size and a ready message. The tree holds a single expanded root
 * for data integration schemes. The progress listener callback ignores every event.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DebuggerConsoleFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initScriptEditor();
		initDebuggableResTree();
	}

	/**
	 * Clearing all nodes first means a repeated bind does not duplicate the root. The root has an
	 * empty parent id, id and type "isc_data_copy", and an empty child list. It is expanded, shown
	 * and focused.
	 */
	private void initDebuggableResTree() {
		TreeView treeView = getView().getControl("debuggable_res_tree");
		treeView.deleteAllNodes();
		treeView.setMulti(false);
		TreeNode root = new TreeNode("", "isc_data_copy", ResManager.loadKDString("数据集成方案", "DebuggerConsoleFormPlugin_0", "isc-iscb-platform-formplugin",
				new Object[0]));
		root.setExpend(true);
		root.setType("isc_data_copy");
		root.setChildren(new ArrayList<TreeNode>());
		treeView.addNode(root);

		treeView.setRootVisible(true);
		treeView.expand(root.getId());

		treeView.focusNode(root);
	}

	@Override
	public void onProgress(ProgressEvent ev) {
	}

	private void initScriptEditor() {
		Map<String, Object> data = new HashMap<String, Object>();
		// Uses the default "tool" environment and falls back to an empty map when keys.js is
		// absent or yields null.
		Map<Object, Object> keywords = AbstractScriptEditorFormPlugin.readResource("iscb/script/global/keys.js", Collections.emptyMap());
		data.put("keywords", keywords);
		data.put("all_keys", Collections.emptyMap());
		data.put("tips", Collections.emptyList());
		data.put("editable", false);
		// Unlike the editor base plugin, this flag marks the editor as a debugger output view, and
		// it never sends the editable or tips data that plugin builds.
		data.put("for_debugger", true);
		data.put("height", 350);
		data.put("width", 570);
		data.put("script", "Debugger is ready.");
		CustomControl c = (CustomControl) getControl("editor");
		c.setData(data);
	}
}
