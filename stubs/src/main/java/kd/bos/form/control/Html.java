// Stand-in for the kd.bos platform's Html: shows its content to the user.
package kd.bos.form.control;

public class Html extends Control {
	private String content;

	public void setConent(String content) {
		this.content = content;
		show("content=" + content);
	}

	public String getConent() {
		return content;
	}
}
