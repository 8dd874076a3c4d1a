// Stand-in for the kd.bos platform's AfterSearchClickListener.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
	default void click(SearchClickEvent evt) {
	}
}
