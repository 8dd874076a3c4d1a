// Stand-in for the kd.bos platform's MessageBoxResult.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No, Cancel, OK
}
