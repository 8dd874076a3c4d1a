// Stand-in for the kd.bos platform's TreeNodeQueryListener.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
	default void queryTreeNodeChildren(TreeNodeEvent evt) {
	}
}
