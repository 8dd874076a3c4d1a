// Stand-in for the kd.bos platform's TreeNode: a node of a tree control, with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String parentid;
	private String id;
	private String text;
	private Object data;
	private String icon;
	private String type;
	private boolean expend;
	private boolean disabled;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public TreeNode(String parentid, String id, String text, boolean expend) {
		this(parentid, id, text);
		this.expend = expend;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isExpend() {
		return expend;
	}

	public void setExpend(boolean expend) {
		this.expend = expend;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public void addChildren(List<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			addChild(n);
		}
	}

	public void deleteChildNode(String childId) {
		if (children != null) {
			children.removeIf(c -> childId.equals(c.getId()));
		}
	}

	/** The node with this id, here or among the descendants, or null. */
	public TreeNode getTreeNode(String nodeId) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (children != null) {
			for (TreeNode c : children) {
				TreeNode found = c.getTreeNode(nodeId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Two nodes are the same node when they have the same id. */
	@Override
	public boolean equals(Object o) {
		return o instanceof TreeNode && java.util.Objects.equals(id, ((TreeNode) o).id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id + ":" + text + (children == null || children.isEmpty() ? "" : children.toString());
	}
}
