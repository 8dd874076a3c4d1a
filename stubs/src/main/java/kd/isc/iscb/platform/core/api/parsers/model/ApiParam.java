// Stand-in for the product core's ApiParam: one parameter of a parsed API, with its children.
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.List;

public class ApiParam {
	private String name;
	private IscFieldType iscFieldType;
	private boolean array;
	private boolean required;
	private String desc;
	private List<ApiParam> childParams;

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

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<ApiParam> getChildParams() {
		return childParams;
	}

	public void setChildParams(List<ApiParam> childParams) {
		this.childParams = childParams;
	}
}
