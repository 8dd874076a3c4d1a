// Stand-in for the kd.bos platform's PieSeries.
package kd.bos.form.chart;

public class PieSeries extends Series {
	public PieSeries(String name) {
		super(name);
	}

	public void addData(ItemValue value) {
		data.add(value);
	}

	public void setRadius(String inner, String outer) {
		setPropValue("radius", inner + "," + outer);
	}
}
