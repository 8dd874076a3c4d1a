/*
 * Tests the ISV form, whose isv field depends on the ISC_ISV system property. With the property
 * unset, the field is enabled and a new record gets the prefix kingdee. Saving then needs a value
 * that goes beyond that prefix. With the property set, the field is disabled, shows the property
 * value, and saves with no tip. clearIsv resets the property after each test so one test's setting
 * cannot leak into the next.
 */
package kd.isc.iscb.formplugin.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class ResourceIsvFormPluginTest {
	private static final String TIP = "请在【开发商】字段中补充完整业务云名称，不可修改前缀开发商信息，例如【kingdee.某某业务云】。";

	@AfterEach
	void clearIsv() {
		System.clearProperty("ISC_ISV");
	}

	/**
	 * Puts the plugin, the sample data file and the entity first, then the caller's options and
	 * actions; each call opens a fresh view.
	 */
	private static FormView open(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of("resource.ResourceIsvFormPlugin",
				"--data", "src/test/resources/resource/isv.json", "--entity", "isc_res_isv"), Stream.of(args)).toArray(String[]::new));
	}

	private static Object isv(FormView view) {
		return view.getModel().getValue("isv");
	}

	@Test
	void theSystemIsvPrefillsAndLocksTheField() throws Exception {
		FormView view = open();
		assertEquals("kingdee.", isv(view));
		assertTrue(Journal.texts("control").contains("isv: enabled=true"));
		// Record 1 keeps its stored value, while record 2 still shows only the prefix.
		assertEquals("kingdee.erp", isv(open("--pk", "1")));
		assertEquals("kingdee.", isv(open("--pk", "2")));

		System.setProperty("ISC_ISV", "acme");
		view = open("--pk", "1");
		assertEquals("acme", isv(view));
		assertTrue(Journal.texts("control").contains("isv: enabled=false"));
	}

	@Test
	void kingdeeSavesOnlyACompleteCloudName() throws Exception {
		// Each value is refused with TIP: the bare prefix, a name without the prefix, and the text
		// null. The field is reset to kingdee. and nothing is saved.
		for (String bad : new String[] { "kingdee.", "erp", "null" }) {
			FormView view = open("set:isv=" + bad, "op:save");
			assertEquals(TIP, Journal.last("tip"));
			assertEquals("kingdee.", isv(view));
			assertTrue(Journal.texts("saved").isEmpty());
		}
		open("set:isv=kingdee.hr", "op:save");
		assertTrue(Journal.last("saved").endsWith("isv=kingdee.hr}"), Journal.last("saved"));

		System.setProperty("ISC_ISV", "acme");
		// Once ISC_ISV is set, form_save raises no tip and keeps a value without the prefix.
		FormView view = open("set:isv=other", "op:form_save");
		assertEquals(null, Journal.last("tip"));
		assertEquals("other", isv(view));
		Host.act(view, "op:save");
		assertTrue(Journal.last("saved").endsWith("isv=other}"), Journal.last("saved"));
	}
}
