// Stand-in for the kd.bos platform's FilterContainerInitListener.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
	default void filterContainerInit(FilterContainerInitEvent evt) {
	}
}
