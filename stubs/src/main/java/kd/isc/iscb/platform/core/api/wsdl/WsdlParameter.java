// Stand-in for the product core's WsdlParameter: one element of a WSDL message, with its child elements.
package kd.isc.iscb.platform.core.api.wsdl;

import java.util.List;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

public class WsdlParameter {
	private String name;
	private IscFieldType iscFieldType;
	private boolean array;
	private boolean nullable;
	private String desc;
	private List<WsdlParameter> childParams;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IscFieldType getIscFieldType() {
		return iscFieldType;
	}

	public void setIscFieldType(IscFieldType iscFieldType) {
		this.iscFieldType = iscFieldType;
	}

	public boolean isArray() {
		return array;
	}

	public void setArray(boolean array) {
		this.array = array;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<WsdlParameter> getChildParams() {
		return childParams;
	}

	public void setChildParams(List<WsdlParameter> childParams) {
		this.childParams = childParams;
	}
}
