// Stand-in for the kd.bos platform's Markdown: a markdown text, shown or edited.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
	public static final String Edit = "edit";
	public static final String View = "view";
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		show("text=" + text);
	}

	public void setModelType(String type) {
		show("mode=" + type);
	}
}
