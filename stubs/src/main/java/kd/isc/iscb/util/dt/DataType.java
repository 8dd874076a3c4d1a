// Stand-in for the product core's DataType: a kind of value (string, long ...), known by its name.
package kd.isc.iscb.util.dt;

public class DataType {
	private final String name;

	public DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
