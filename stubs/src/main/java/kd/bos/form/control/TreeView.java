// Stand-in for the kd.bos platform's TreeView: a tree of nodes; the user clicks or expands a node by id.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
	/** The tree's state: the focused node. */
	public class TreeState {
		public Map<String, Object> getFocusNode() {
			if (focus == null) {
				return null;
			}
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("id", focus.getId());
			map.put("text", focus.getText());
			map.put("parentid", focus.getParentid());
			map.put("isParent", String.valueOf(focus.getChildren() != null && !focus.getChildren().isEmpty()));
			return map;
		}

		public String getFocusNodeId() {
			return focus == null ? null : focus.getId();
		}
	}

	private final List<TreeNode> roots = new ArrayList<>();
	private TreeNode focus;
	/** Whether the nodes changed during the request: the client is then sent the whole tree. */
	private boolean changed;
	private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
	private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

	public TreeState getTreeState() {
		return new TreeState();
	}

	public List<TreeNode> getNodes() {
		return roots;
	}

	/** The node with this id, anywhere in the tree, or null. */
	public TreeNode find(String id) {
		for (TreeNode r : roots) {
			TreeNode n = r.getTreeNode(id);
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	public void addNode(TreeNode node) {
		TreeNode parent = node.getParentid() == null ? null : find(node.getParentid());
		if (parent != null && parent != node) {
			// a node already among its parent's children (added with the parent) is not added twice
			if (parent.getChildren() == null || !parent.getChildren().contains(node)) {
				parent.addChild(node);
			}
		} else {
			roots.add(node);
		}
		changed = true;
		show("node " + node.getId() + "=" + node.getText());
	}

	public void addNodes(List<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			addNode(n);
		}
	}

	public void updateNode(TreeNode node) {
		show("node " + node.getId() + "=" + node.getText());
	}

	public void deleteAllNodes() {
		roots.clear();
		focus = null;
		changed = true;
		show("nodes cleared");
	}

	/** The request ends: if the nodes changed, the user sees the tree as it now is (children added later too). */
	public void endRequest() {
		if (changed) {
			changed = false;
			show("tree " + roots);
		}
	}

	public void setMulti(boolean multi) {
	}

	public void setRootVisible(boolean visible) {
	}

	public void expand(String nodeId) {
	}

	public void showNode(String nodeId) {
	}

	public void focusNode(TreeNode node) {
		focus = node == null ? null : (find(node.getId()) != null ? find(node.getId()) : node);
		show("focus " + (node == null ? null : node.getId()));
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		clickListeners.add(listener);
	}

	public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
		queryListeners.add(listener);
	}

	/** A click on a node (by the user, or sent by a plug-in): it gets the focus, and the listeners are told. */
	public void treeNodeClick(String parentId, String nodeId) {
		TreeNode node = find(nodeId);
		focus = node;
		TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
		for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
			l.treeNodeClick(e);
		}
	}

	/** The user expands a node: the listeners give its children. */
	public void queryTreeNodeChildren(String nodeId) {
		TreeNode node = find(nodeId);
		TreeNodeEvent e = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
		for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
			l.queryTreeNodeChildren(e);
		}
	}
}
