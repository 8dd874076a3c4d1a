// Stand-in for the kd.bos platform's TextProp: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
	private String alias;
	private boolean dbIgnore;
	private int maxLenth;
	private boolean password;

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setMaxLenth(int maxLenth) {
		this.maxLenth = maxLenth;
	}

	public int getMaxLenth() {
		return maxLenth;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	public boolean isPassword() {
		return password;
	}
}
