// Stand-in for the kd.bos platform's ProgressBar: while started, the client asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
	private final List<ProgresssListener> listeners = new ArrayList<>();
	private boolean started;
	private int percent;

	public void addProgressListener(ProgresssListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
		show("stopped");
	}

	public boolean isStarted() {
		return started;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent, String text) {
		this.percent = percent;
		show(percent + "% " + text);
	}

	public void setPercent(int percent) {
		setPercent(percent, "");
	}

	/** The client asks once for the progress: the listeners set it, and the user sees it. */
	public int poll() {
		ProgressEvent e = new ProgressEvent(this);
		for (ProgresssListener l : new ArrayList<>(listeners)) {
			l.onProgress(e);
		}
		percent = e.getProgress();
		show(e.getProgress() + "%" + (e.getText() == null ? "" : " " + e.getText()));
		return e.getProgress();
	}
}
