/*
 * Tests the license card on links.json. After refresh the used, left and total labels show 0 and
 * the expiry shows 1970-01-01. Eight control updates are logged, and clicking the left count opens
 * the license info page.
 */
package kd.isc.iscb.formplugin.dc.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class LicenseStateCardPluginTest {
	/**
	 * Reads a label's text; a key that names another control type throws ClassCastException.
	 */
	private static String text(FormView view, String key) {
		return ((Label) view.getControl(key)).getText();
	}

	@Test
	void showsTheRefusedLicenceAndOpensTheLicencePage() throws Exception {
		FormView view = ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "dc.home.LicenseStateCardPlugin",
				"--data", "src/test/resources/dc/home/links.json", "click:refresh", "click:num_left_license");
		assertEquals("0", text(view, "num_used_license"));
		assertEquals("0", text(view, "num_left_license"));
		assertEquals("0", text(view, "num_all_license"));
		assertEquals("1970-01-01", text(view, "date_expire_license"));
		assertEquals(8, Journal.texts("control").size());
		assertEquals("isc_license_info \"集成云许可信息\"", Journal.last("open"));
	}
}
