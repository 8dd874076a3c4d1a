// Stand-in for the kd.bos platform's TreeListModel: the tree of a tree list, its root and the node the user chose.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
	private final Map<String, Object> queryParas = new HashMap<>();
	private final TreeNode root = new TreeNode("", "root", "全部");
	private Object currentNodeId = "root";
	private final java.util.List<kd.bos.orm.query.QFilter> treeFilter = new java.util.ArrayList<>();

	/** The filters the tree adds to the list. */
	public java.util.List<kd.bos.orm.query.QFilter> getTreeFilter() {
		return treeFilter;
	}

	public Map<String, Object> getQueryParas() {
		return queryParas;
	}

	public TreeNode getRoot() {
		return root;
	}

	public Object getCurrentNodeId() {
		return currentNodeId;
	}

	public void setCurrentNodeId(Object currentNodeId) {
		this.currentNodeId = currentNodeId;
	}
}
