// Stand-in for the kd.bos platform's AfterF7SelectListener.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
	default void afterF7Select(AfterF7SelectEvent evt) {
	}
}
