// Stand-in for the product core's InitData: the parts of an outside system's environment that can be initialised, each a bit of the init type.
package kd.isc.iscb.platform.core.dc.s;

public enum InitData {
	Bindings(1), EventLog(2), Autoritys(4);

	private final int value;

	InitData(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
