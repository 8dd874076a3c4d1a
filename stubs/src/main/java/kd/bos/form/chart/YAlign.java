// Stand-in for the kd.bos platform's YAlign.
package kd.bos.form.chart;

public enum YAlign {
	top, center, bottom
}
