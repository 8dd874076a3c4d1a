// Stand-in for the product core's DataTypes: the data types that the module compares against, one instance each.
package kd.isc.iscb.util.dt;

public final class DataTypes {
	public static final DataType STRING = new DataType("STRING");
	public static final DataType LONG = new DataType("LONG");
	public static final DataType INTEGER = new DataType("INTEGER");
	public static final DataType DECIMAL = new DataType("DECIMAL");

	private DataTypes() {
	}
}
