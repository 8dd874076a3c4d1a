// Stand-in for the kd.bos platform's Position.
package kd.bos.form.chart;

public enum Position {
	left, right, top, bottom, inside, insideLeft, insideRight, insideTop, insideBottom
}
