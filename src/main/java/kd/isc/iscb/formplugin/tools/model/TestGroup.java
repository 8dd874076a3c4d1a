/*
 * Bean for one test method: its index, display name, method name and test units.
 */
package kd.isc.iscb.formplugin.tools.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试方法：序号、显示名称、方法名及其包含的测试单元
 */
public class TestGroup {
	/**
	 * Primitive int, so an index that was never set reads as 0.
	 */
	private int index;
	private String displayName;
	private String method;
	/**
	 * Final list created empty; units are added through getTestUnits because no setter exists.
	 */
	private final List<TestUnit> testUnits = new ArrayList<>();

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * 测试单元，可直接添加
	 */
	public List<TestUnit> getTestUnits() {
		return testUnits;
	}
}
