// Stand-in for the kd.bos platform's CodeEdit: shows its text to the user.
package kd.bos.form.control;

public class CodeEdit extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
		show("text=" + text);
	}

	public String getText() {
		return text;
	}
}
