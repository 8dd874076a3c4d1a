// Stand-in for the kd.bos platform's ItemClickListener.
package kd.bos.form.control.events;

public interface ItemClickListener {
	default void itemClick(ItemClickEvent evt) {
	}
}
