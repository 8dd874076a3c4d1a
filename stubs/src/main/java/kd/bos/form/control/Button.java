// Stand-in for the kd.bos platform's Button.
package kd.bos.form.control;

public class Button extends Control {
	public void setText(String text) {
		show("text=" + text);
	}
}
