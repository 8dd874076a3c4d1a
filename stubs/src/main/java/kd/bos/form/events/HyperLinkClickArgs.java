// Stand-in for the kd.bos platform's HyperLinkClickArgs: a hyperlink clicked in a list; a plug-in may cancel the bill's opening.
package kd.bos.form.events;

public class HyperLinkClickArgs {
	private final HyperLinkClickEvent hyperLinkClickEvent;
	private boolean cancel;

	public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
		this.hyperLinkClickEvent = hyperLinkClickEvent;
	}

	public HyperLinkClickEvent getHyperLinkClickEvent() {
		return hyperLinkClickEvent;
	}

	public String getFieldName() {
		return hyperLinkClickEvent.getFieldName();
	}

	public int getRowIndex() {
		return hyperLinkClickEvent.getRowIndex();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
