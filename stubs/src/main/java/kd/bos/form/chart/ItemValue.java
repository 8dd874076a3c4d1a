// Stand-in for the kd.bos platform's ItemValue: a named value of a pie chart.
package kd.bos.form.chart;

public class ItemValue {
	private final String name;
	private final Number value;
	private final String color;

	public ItemValue(String name, Number value) {
		this(name, value, null);
	}

	public ItemValue(String name, Number value, String color) {
		this.name = name;
		this.value = value;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public Number getValue() {
		return value;
	}

	public String getColor() {
		return color;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
