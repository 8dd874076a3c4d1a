// Stand-in for the kd.bos platform's AbstractTreeListPlugin: the base of the plug-ins of a list with a tree.
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public class AbstractTreeListPlugin extends AbstractListPlugin {
	public TreeListModel getTreeModel() {
		return ((ListView) getView()).getTreeModel();
	}

	public void treeNodeClick(TreeNodeEvent e) {
	}

	/** Before the list reads its rows: a plug-in sets the tree's filters and params. */
	public void setCustomerParam() {
	}
}
