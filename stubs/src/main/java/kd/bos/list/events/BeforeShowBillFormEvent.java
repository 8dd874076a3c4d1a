// Stand-in for the kd.bos platform's BeforeShowBillFormEvent: a list about to open one of its bills.
package kd.bos.list.events;

import java.util.EventObject;

public class BeforeShowBillFormEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final kd.bos.bill.BillShowParameter parameter;

	public BeforeShowBillFormEvent(Object source, kd.bos.bill.BillShowParameter parameter) {
		super(source);
		this.parameter = parameter;
	}

	public kd.bos.bill.BillShowParameter getParameter() {
		return parameter;
	}
}
