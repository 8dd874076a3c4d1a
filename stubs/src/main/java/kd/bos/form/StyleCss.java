// Stand-in for the kd.bos platform's StyleCss: a form's width and height.
package kd.bos.form;

public class StyleCss {
	private String width;
	private String height;

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}
}
