// Stand-in for the kd.bos platform's ProgressEvent: a progress bar asks its listeners for the progress.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private int progress;
	private String text;

	public ProgressEvent(Object source) {
		super(source);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
