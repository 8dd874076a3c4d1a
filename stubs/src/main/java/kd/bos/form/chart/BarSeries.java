// Stand-in for the kd.bos platform's BarSeries.
package kd.bos.form.chart;

import java.util.Arrays;

public class BarSeries extends Series {
	public BarSeries(String name) {
		super(name);
	}

	public void setData(Number[] values) {
		data.clear();
		data.addAll(Arrays.asList(values));
	}

	public void setType(ChartType type) {
		setPropValue("type", type);
	}

	public void setStack(String stack) {
		setPropValue("stack", stack);
	}

	public void setBarWidth(String width) {
		setPropValue("barWidth", width);
	}
}
