/*
 * Mutable bean for one validation rule of a test unit: the validator name, a description, a
 * parameter list filled in place, and a display index.
 */
package kd.isc.iscb.formplugin.tools.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试单元的校验规则：校验方式（equals、contains、regex只有期望值一个参数，其余为属性路径和期望值两个参数）、
 * 描述、参数及所属测试单元的序号
 */
public class Rule {
	private String validator;
	private String description;
	/**
	 * Final and created once, so callers add parameters through getParams; no setter exists.
	 */
	private final List<String> params = new ArrayList<>();
	/**
	 * Boxed Integer, so it stays null until setIndex is called.
	 */
	private Integer index;

	public String getValidator() {
		return validator;
	}

	public void setValidator(String validator) {
		this.validator = validator;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 参数，可直接添加
	 */
	public List<String> getParams() {
		return params;
	}

	/**
	 * 所属测试单元的序号（从1开始），仅用于界面显示，导出时不含
	 */
	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
