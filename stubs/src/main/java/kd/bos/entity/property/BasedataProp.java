// Stand-in for the kd.bos platform's BasedataProp: a reference to a row of another entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}
}
