// Stand-in for the product core's TimeSpan: a length of time in milliseconds, and its parts (days, hours, minutes, seconds).
package kd.isc.iscb.util.script.feature.tool.date;

public class TimeSpan {
	private final long millis;

	public TimeSpan(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}

	public long getDays() {
		return millis / 86400000L;
	}

	public int getHours() {
		return (int) (millis / 3600000L % 24);
	}

	public int getMinutes() {
		return (int) (millis / 60000L % 60);
	}

	public int getSeconds() {
		return (int) (millis / 1000L % 60);
	}

	@Override
	public String toString() {
		return String.format("%dd %02d:%02d:%02d", getDays(), getHours(), getMinutes(), getSeconds());
	}
}
