// Stand-in for the kd.bos platform's PieChart.
package kd.bos.form.chart;

public class PieChart extends Chart<PieSeries> {
	public PieSeries createSeries(String name) {
		begin();
		PieSeries s = new PieSeries(name);
		series.add(s);
		return s;
	}
}
