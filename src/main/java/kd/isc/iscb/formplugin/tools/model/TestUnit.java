/*
 * Immutable pair of a unit index and its rule list, both set in the constructor; the list is
 * stored as passed, not copied.
 */
package kd.isc.iscb.formplugin.tools.model;

import java.util.List;

/**
 * 测试单元：序号（从0开始）及其校验规则
 */
public class TestUnit {
	private final int index;
	private final List<Rule> rules;

	public TestUnit(int index, List<Rule> rules) {
		this.index = index;
		this.rules = rules;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * 校验规则，没有规则时可能为空
	 */
	public List<Rule> getRules() {
		return rules;
	}
}
