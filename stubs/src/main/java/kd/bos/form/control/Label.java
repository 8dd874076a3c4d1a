// Stand-in for the kd.bos platform's Label.
package kd.bos.form.control;

public class Label extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
		show("text=" + text);
	}

	public String getText() {
		return text;
	}
}
