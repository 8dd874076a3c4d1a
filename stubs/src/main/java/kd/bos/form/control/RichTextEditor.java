// Stand-in for the kd.bos platform's RichTextEditor: shows its text to the user.
package kd.bos.form.control;

public class RichTextEditor extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
		show("text=" + text);
	}

	public String getText() {
		return text;
	}
}
