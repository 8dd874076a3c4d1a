// Stand-in for the kd.bos platform's QueryRealCountEvent: the list counts its rows.
package kd.bos.list.events;

import java.util.EventObject;

public class QueryRealCountEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private int realCount;

	public QueryRealCountEvent(Object source, int realCount) {
		super(source);
		this.realCount = realCount;
	}

	public int getRealCount() {
		return realCount;
	}

	public void setRealCount(int realCount) {
		this.realCount = realCount;
	}
}
