/*
 * Builds an in-memory forest of trace nodes from id and parentId pairs that may arrive in any
 * order. It can find a node by id and turn the nodes whose state equals a filter value into
 * TreeNode rows, together with their chains of ancestors. rootList is the shared state: it holds
 * true roots and also orphans whose parent has not been added yet, and each add re-tries attaching
 * those orphans.
 */
package kd.isc.iscb.formplugin.trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class Forest {
    /**
     * Top-level nodes, plus nodes whose parentId matched nothing at the time they were added.
     */
    private ArrayList<Node> rootList = new ArrayList<>();

    /**
     * 添加节点
     */
    public boolean add(String id, String parentId, String state, String icon, String title) {
        // An empty id or state rejects the node: false is returned and the forest is unchanged.
        if (StringUtil.isEmpty(id) || StringUtil.isEmpty(state)) {
            return false;
        }

        Node node = new Node(id, parentId, state, icon, title);
        // Example: adding "B" with parent "A" before "A" exists leaves B in rootList. Adding "A"
        // with no parent then makes A a root, and adjustNodes moves B under A.
        if (rootList.isEmpty() || StringUtil.isEmpty(parentId) || !insert(node, rootList)) {
            rootList.add(node);
        }

        adjustNodes();
        return true;

    }

    /**
     * This runs a single pass; iterator.remove drops each re-parented node from rootList without
     * breaking the iteration.
     */
    public void adjustNodes() {
        Iterator<Node> iterator = rootList.iterator();
        while (iterator.hasNext()) {
            Node tmpNode = iterator.next();
            if ((!StringUtil.isEmpty(tmpNode.getParentId())) && insert(tmpNode, rootList)) {
                iterator.remove();
            }

        }

    }

    /**
     * 插入节点
     */
    private boolean insert(Node node, ArrayList<Node> rootList) {
        // The search is depth-first, so if ids repeat, the first match in that order receives the
        // child.
        for (Node rootNode : rootList) {
            if (rootNode.getId().equals(node.getParentId())) {
                node.setParent(rootNode);
                rootNode.getNodeList().add(node);
                return true;
            }
            if (insert(node, rootNode.getNodeList())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找
     */
    public Node search(String nodeId) {
		if (StringUtil.isEmpty(nodeId))
			return null;
		Node node = searchNode(nodeId, rootList);
		if (node != null)
			return node;
		return null;
    }

	/**
	 * Depth-first search that returns the first node with that id, or null when no node has it.
	 */
	private Node searchNode(String nodeId, ArrayList<Node> rootList) {
		Node res = null;
		for (Node node : rootList) {
			if (nodeId.equals(node.getId())) {
				return node;
			}
			res = searchNode(nodeId, node.getNodeList());
			if (res != null) {
				return res;
			}
		}
		return res;
	}
    
    /**
     * qfilter查找
     */
    public List<TreeNode> searchFilterItems(QFilter filter) {
    	// Every root is walked. When no node matches, a single placeholder row with id "0" and an
    	// empty parent id is returned, so the tree is never empty.
    	List<TreeNode> result = new ArrayList<>();
    	for (Node node : rootList) {
    		searchForest(result, node, filter);
    	}
    	if (result.isEmpty()) {
    		result.add(new TreeNode("", "0", ResManager.loadKDString("追溯信息未找到", "Forest_0", "isc-iscb-platform-formplugin")));
    	}
    	return result;
    }
    
    private void searchForest(List<TreeNode> result, Node node, QFilter filter) {
        // A match adds the node and its ancestors, and its children are still searched, so matches
        // deeper down are found too.
        boolean eval = doCheck(filter, node);
        if (eval) {
        	searchParent(node, result);
        }
        ArrayList<Node> nodeList = node.getNodeList();
        if (nodeList.isEmpty()) {
        	return;
        }
        for (Node node1 : nodeList) {
        	searchForest(result, node1, filter);
        }
    }
    
    private void searchParent(Node node, List<TreeNode> result) {
        // The row keeps the node's parentId, so the client can rebuild the hierarchy from the flat
        // list.
        TreeNode treeNode = new TreeNode(node.getParentId(), node.getId(), node.getTitle());
        treeNode.setIcon(node.getIcon());
        Node parent = node.getParent();
        // If an equal TreeNode is already present, the climb stops, so ancestors shared by several
        // matches are added once. Each node comes before its parent.
        if (!result.contains(treeNode)) {
        	result.add(treeNode);
        	if (parent != null) searchParent(parent, result);
    	}
    	
    }

    private boolean doCheck(QFilter filter, Node node) {
        // A null filter matches every node.
        if (filter == null) {
            return true;
        }
        Object value = filter.getValue();
        String val = D.s(node.getState());
        // Only the filter's value is compared, never its operator. A value of "2" matches state
        // "2", while a non-String value never equals the string form of the state.
        return val.equals(value);
    }

    /**
     * parent and nodeList are set only by insert, and a node is placed under the first node whose
     * id equals its parentId.
     */
    static class Node {

        private Node parent;

        private ArrayList<Node> nodeList = new ArrayList<>();

        private String id;

        private String parentId;

        private String state;
        
        private String icon;
        
        private String title;

        Node(String id, String parentId, String state, String icon, String title) {
            this.id = id;
            this.parentId = parentId;
            this.state = state;
            this.icon = icon;
            this.title = title;
        }

        public String getTitle() {
			return title;
		}

		public String getState() {
            return state;
        }
        
        public String getIcon() {
            return icon;
        }

        public Node getParent() {
            return parent;
        }

        public void setParent(Node parent) {
            this.parent = parent;
        }

        public ArrayList<Node> getNodeList() {
            return nodeList;
        }

        public String getId() {
            return id;
        }

        public String getParentId() {
            return parentId;
        }

    }

}
