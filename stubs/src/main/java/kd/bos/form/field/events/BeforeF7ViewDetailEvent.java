// Stand-in for the kd.bos platform's BeforeF7ViewDetailEvent: the user asks to see the row a reference field holds.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object pkId;
	private boolean cancel;

	public BeforeF7ViewDetailEvent(Object source, Object pkId) {
		super(source);
		this.pkId = pkId;
	}

	public Object getPkId() {
		return pkId;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
