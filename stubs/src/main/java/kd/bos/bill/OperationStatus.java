// Stand-in for the kd.bos platform's OperationStatus.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
