// Stand-in for the kd.bos platform's BeforeF7SelectListener.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	default void beforeF7Select(BeforeF7SelectEvent evt) {
	}
}
