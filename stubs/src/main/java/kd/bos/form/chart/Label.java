// Stand-in for the kd.bos platform's chart Label: how a series labels its values.
package kd.bos.form.chart;

public class Label {
	private boolean show;
	private Position position;

	public void setShow(boolean show) {
		this.show = show;
	}

	public boolean isShow() {
		return show;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public Position getPosition() {
		return position;
	}
}
