// Stand-in for the product core's Column: a column of a table, as JDBC describes it.
package kd.isc.iscb.util.db;

public class Column {
	private final String binding;
	private final int sqlType;
	private final int precision;
	private final int scale;
	private final boolean nullable;
	private final boolean primaryKey;

	public Column(String binding, int sqlType, int precision, int scale, boolean nullable, boolean primaryKey) {
		this.binding = binding;
		this.sqlType = sqlType;
		this.precision = precision;
		this.scale = scale;
		this.nullable = nullable;
		this.primaryKey = primaryKey;
	}

	public String getBinding() {
		return binding;
	}

	public int getOrginalSqlType() {
		return sqlType;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}
}
