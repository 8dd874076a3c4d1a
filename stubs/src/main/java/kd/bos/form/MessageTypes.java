// Stand-in for the kd.bos platform's MessageTypes.
package kd.bos.form;

public enum MessageTypes {
	Default, Commit, Tip
}
