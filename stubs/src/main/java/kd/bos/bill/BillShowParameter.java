// Stand-in for the kd.bos platform's BillShowParameter: a bill form shown for one stored row (pk) in a status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public BillOperationStatus getBillStatus() {
		return BillOperationStatus.valueOf(getStatus().name());
	}

	public void setBillStatus(BillOperationStatus status) {
		setStatus(OperationStatus.valueOf(status.name()));
	}
}
