// Stand-in for the kd.bos platform's TabSelectListener.
package kd.bos.form.control.events;

public interface TabSelectListener {
	default void tabSelected(TabSelectEvent evt) {
	}
}
