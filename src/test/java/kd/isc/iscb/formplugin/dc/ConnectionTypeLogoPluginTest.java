/*
 * Tests the logo picker for connection types, reusing AggrFnSelectorFormPluginTest.run. Pressing
 * next with no picture chosen leaves the form open with no return data. Choosing cell 18 and
 * pressing next closes it and returns that logo's path.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class ConnectionTypeLogoPluginTest {
	@Test
	void offersTheLogosAndReturnsTheOnePicked() throws Exception {
		FormView view = AggrFnSelectorFormPluginTest.run("dc.ConnectionTypeLogoPlugin", "op:next");
		// 62 logos are offered, and the first is the default logo.
		assertEquals(62, view.getModel().getEntryRowCount("entryentity"));
		assertTrue(view.getModel().getEntryEntity("entryentity").get(0).getString("picturefield")
				.endsWith("/kingdee/isc/connection_type_logo/default_logo.png"));
		assertFalse(view.isClosed());
		assertNull(view.getReturnData());
		// Row 18 holds the mysql logo, and the result comes back under the key logo.
		view = AggrFnSelectorFormPluginTest.run("dc.ConnectionTypeLogoPlugin", "cell:entryentity=picturefield,18", "op:next");
		assertTrue(view.isClosed());
		assertTrue(((Map<?, ?>) view.getReturnData()).get("logo").toString().endsWith("/connection_type_logo/mysql_logo.png"));
	}
}
