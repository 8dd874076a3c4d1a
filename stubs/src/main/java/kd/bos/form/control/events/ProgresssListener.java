// Stand-in for the kd.bos platform's ProgresssListener.
package kd.bos.form.control.events;

public interface ProgresssListener {
	default void onProgress(ProgressEvent evt) {
	}
}
