// Stand-in for the kd.bos platform's Log: writes to standard error.
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void error(String message) {
		System.err.println("ERROR " + name + ": " + message);
	}

	public void error(String message, Throwable e) {
		System.err.println("ERROR " + name + ": " + message + " " + e);
	}

	public void error(Throwable e) {
		System.err.println("ERROR " + name + ": " + e);
	}

	public void warn(Throwable e) {
		System.err.println("WARN " + name + ": " + e);
	}

	public void warn(String message, Object... args) {
		System.err.println("WARN " + name + ": " + message + " " + java.util.Arrays.toString(args));
	}

	public void warn(String message, Throwable e) {
		System.err.println("WARN " + name + ": " + message + " " + e);
	}

	/**
	 * Info is dropped here, unlike the platform's log, which writes it when info level is on.
	 */
	public void info(String message, Throwable e) {
	}

	public void warn(String message) {
		System.err.println("WARN " + name + ": " + message);
	}

	public void info(String message) {
	}

	public void debug(String message) {
	}
}
