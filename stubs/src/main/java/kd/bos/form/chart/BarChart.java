// Stand-in for the kd.bos platform's BarChart.
package kd.bos.form.chart;

import java.util.List;

public class BarChart extends Chart<BarSeries> {
	public BarSeries createSeries(String name) {
		begin();
		BarSeries s = new BarSeries(name);
		series.add(s);
		return s;
	}

	public Axis createXAxis(String name) {
		begin();
		Axis a = new Axis(name, null);
		axes.add(a);
		return a;
	}

	public Axis createYAxis(String name, List<String> categories) {
		begin();
		Axis a = new Axis(name, categories);
		axes.add(a);
		return a;
	}
}
