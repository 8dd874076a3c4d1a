// Stand-in for the product core's DataTypeUtil: the data types of fields and parameters, and their default values.
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataTypeUtil {
	private DataTypeUtil() {
	}

	/** A sample value of the type, as an API's test input starts with. */
	public static Object getDefaultValue(String type) {
		String kind = kind(type);
		if (kind == null) {
			return null;
		}
		switch (kind) {
			case "string":
				return "";
			case "int":
				return 0;
			case "long":
				return 0L;
			case "decimal":
				return BigDecimal.ZERO;
			case "double":
				return 0.0d;
			case "boolean":
				return Boolean.FALSE;
			case "date":
				return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			case "time":
				return new SimpleDateFormat("HH:mm:ss").format(new Date());
			default:
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		}
	}

	/** The kind of a type name in any case or dialect: string, int, long, decimal, double, boolean, date, datetime, time; null if unknown. */
	static String kind(Object type) {
		if (type == null) {
			return null;
		}
		switch (type.toString().trim().toLowerCase()) {
			case "string": case "varchar": case "nvarchar": case "char": case "nchar": case "text": case "clob":
				return "string";
			case "int": case "integer": case "short": case "smallint": case "tinyint":
				return "int";
			case "long": case "bigint":
				return "long";
			case "decimal": case "number": case "numeric": case "bigdecimal": case "money":
				return "decimal";
			case "double": case "float": case "real":
				return "double";
			case "boolean": case "bool": case "bit":
				return "boolean";
			case "date":
				return "date";
			case "datetime": case "timestamp":
				return "datetime";
			case "time":
				return "time";
			default:
				return null;
		}
	}
}
