// Stand-in for the kd.bos platform's SearchEnterListener.
package kd.bos.form.control.events;

public interface SearchEnterListener {
	default void search(SearchEnterEvent evt) {
	}
}
