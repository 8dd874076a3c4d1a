// Stand-in for the kd.bos platform's TreeNodeClickListener.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	default void treeNodeClick(TreeNodeEvent evt) {
	}
}
