/*
 * A static test entry point with no instances, named doTest.
 */
package kd.isc.iscb.formplugin.dc;

/**
 * SQL执行工具的临时测试入口
 */
public class TempTest {

	private TempTest() {
	}

	public static void doTest() {
	}
}
