// Stand-in for the kd.bos platform's XAlign.
package kd.bos.form.chart;

public enum XAlign {
	left, center, right
}
