// Stand-in for the kd.bos platform's SplitContainer: a container split in panels.
package kd.bos.form.control;

public class SplitContainer extends Control {
	public void hidePanel(SplitDirection direction, boolean hide) {
		show(direction + " panel hidden=" + hide);
	}
}
