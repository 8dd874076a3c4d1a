// Stand-in for the kd.bos platform's SplitDirection.
package kd.bos.form.control;

public enum SplitDirection {
	left, right, up, down
}
