// Stand-in for the kd.bos platform's BillOperationStatus.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW
}
