/*
 * Tests the gray feature licence dialog and the gray feature record. The apply helper opens the
 * dialog for feature F001 named "Feature"; init fills the name and a 24-character upper-case hex
 * environment sign. Verifying with an empty key or with any key shows a failure text and the fail
 * tip, and the apply button builds a download URL from a base address plus the feature number and
 * the sign, where the base comes from the isc_gray_feature_apply_url property if set. The record
 * tests run sync_state on two rows of a licence data file: one refreshes, and one lacks the
 * feature code and fails.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** The gray feature's licence dialog and record: no key is accepted, the licence stand-in refuses. */
class IscGrayFeatureFormPluginTest {
	@AfterEach
	void clearApplyUrl() {
		// Clears the apply URL override so the next test sees the default base again.
		System.clearProperty("isc_gray_feature_apply_url");
	}

	private static FormView run(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), args);
	}

	/**
	 * Five fixed arguments give the plugin and both feature parameters, and the actions come after
	 * them.
	 */
	private static FormView apply(String... actions) throws Exception {
		String[] all = new String[actions.length + 5];
		String[] head = { "tools.IscGrayFeatureApplyFormPlugin", "--param", "feature_number=F001", "--param", "feature_name=Feature" };
		System.arraycopy(head, 0, all, 0, 5);
		System.arraycopy(actions, 0, all, 5, actions.length);
		return run(all);
	}

	@Test
	void verifyShowsTheRefusal() throws Exception {
		FormView view = apply();
		assertEquals("Feature", view.getModel().getValue("feature_name"));
		String sign = (String) view.getModel().getValue("env_sign");
		// The sign is only checked for its form: exactly 24 upper-case hex digits.
		assertTrue(sign.matches("[0-9A-F]{24}"), sign);
		assertTrue(Journal.texts("control").contains("flex_fail_tip: visible=false"));
		// The first control entry is the notice HTML written at init.
		assertTrue(Journal.texts("control").get(0).startsWith("htmlap: content=1、此特性为灰度发布新特性"));

		// With no key entered, verifying asks for one.
		view = apply("op:verify_license");
		assertEquals("请输入灰度特性许可密钥。", ((Label) view.getControl("fail_text")).getText());
		// A key entered with set: is checked and refused, and the failure text names the feature
		// number and this environment's sign.
		view = apply("set:license_content=KEY-1", "op:verify_license");
		assertTrue(((Label) view.getControl("fail_text")).getText().contains("不是特性(F001)在本环境(环境特征码 " + sign + ")的有效密钥"));
		assertEquals("flex_fail_tip: visible=true", Journal.last("control"));
		// On refusal the success label keeps no text.
		assertNull(((Label) view.getControl("success_text")).getText());
	}

	@Test
	void applyOpensTheApplyPage() throws Exception {
		// With no property set, the default base address is used, with the query
		// featureNumber=F001 and featureCode equal to the sign.
		String sign = (String) apply("click:apply").getModel().getValue("env_sign");
		assertEquals("http://dev.vendor.example/applysecretkey?featureNumber=F001&featureCode=" + sign, Journal.last("download"));
		// Setting the property replaces only the base, while the query stays the same.
		System.setProperty("isc_gray_feature_apply_url", "http://localhost/apply");
		apply("click:apply");
		assertEquals("http://localhost/apply?featureNumber=F001&featureCode=" + sign, Journal.last("download"));
	}

	@Test
	void syncStateRefreshesTheLicence() throws Exception {
		// Record 1 has a feature code, so sync_state ends with the refreshed-state success
		// message.
		run("tools.IscGrayFeatureFormPlugin", "--data", "src/test/resources/tools/licence.json", "--entity", "isc_gray_feature", "--pk", "1",
				"op:sync_state");
		assertEquals("许可状态已刷新，请重新打开查看。", Journal.last("success"));
		run("tools.IscGrayFeatureFormPlugin", "--data", "src/test/resources/tools/licence.json", "--entity", "isc_gray_feature", "--pk", "2",
				"op:sync_state");
		// Record 2 lacks the feature code: the IscBizException is journaled as an exception and no
		// success is written.
		assertEquals("kd.isc.iscb.util.except.IscBizException: 缺少灰度特性编码。", Journal.last("exception"));
		assertNull(Journal.last("success"));
	}
}
