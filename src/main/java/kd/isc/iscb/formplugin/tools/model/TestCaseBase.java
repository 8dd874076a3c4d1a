/*
 * Bean for a test class, holding its name and its test methods, each a TestGroup.
 */
package kd.isc.iscb.formplugin.tools.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试用例元数据：测试类名及其测试方法，以JSON导入导出
 */
public class TestCaseBase {
	private String name;
	/**
	 * Starts as an empty list but can be replaced, even with null, through setTestMethods.
	 */
	private List<TestGroup> testMethods = new ArrayList<>();

	/**
	 * 测试类名
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<TestGroup> getTestMethods() {
		return testMethods;
	}

	public void setTestMethods(List<TestGroup> testMethods) {
		this.testMethods = testMethods;
	}
}
