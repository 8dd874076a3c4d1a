// Stand-in for the product core's CustomFunctionApplier: converts a custom function's parameter or result to its declared type.
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class CustomFunctionApplier {
	private CustomFunctionApplier() {
	}

	/** The value as the type (string, int, long, decimal, double, boolean, date, datetime); blank text is null, an unknown type keeps it. */
	public static Object transDataType(Object type, Object value) {
		String kind = DataTypeUtil.kind(type);
		if (value == null || kind == null) {
			return value;
		}
		if (value instanceof String && ((String) value).trim().isEmpty()) {
			return "string".equals(kind) ? value : null;
		}
		String text = value.toString().trim();
		try {
			switch (kind) {
				case "string":
					return value instanceof String ? value : value.toString();
				case "int":
					return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
				case "long":
					return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
				case "decimal":
					return new BigDecimal(text);
				case "double":
					return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
				case "boolean":
					if (!(value instanceof Boolean) && !text.matches("(?i)true|false|1|0")) {
						throw new IllegalArgumentException(text);
					}
					return D.x(value);
				default:
					return D.t(value);
			}
		} catch (RuntimeException e) {
			throw new IscBizException(String.format("值（%1$s）不能转换为类型（%2$s）。", text, type), e);
		}
	}
}
