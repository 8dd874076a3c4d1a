// Stand-in for the kd.bos platform's ChartType.
package kd.bos.form.chart;

public enum ChartType {
	bar, line, pie
}
