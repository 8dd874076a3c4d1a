// Stand-in for the kd.bos platform's MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
	YesNo, OKCancel, OK, YesNoCancel, None
}
