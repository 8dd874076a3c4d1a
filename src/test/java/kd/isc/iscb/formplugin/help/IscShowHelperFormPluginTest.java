/*
 * Checks that the script editor's helper opens the manual titled for the editor's scene, passes
 * the plugin name on, and closes itself when the manual closes. caption plays the helper and
 * returns its first open entry. Unknown names fall back to the all-scenes title, and the portal
 * name gets a plain title.
 */
package kd.isc.iscb.formplugin.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class IscShowHelperFormPluginTest {
	private static String caption(String pluginName) throws Exception {
		IscOnlineHelperPluginTest.open("help.IscShowHelperFormPlugin", "--param", "plugin_name=" + pluginName);
		return Journal.texts("open").get(0);
	}

	@Test
	void opensTheManualOfTheEditorsSceneAndClosesWithIt() throws Exception {
		assertEquals("isc_online_helper_view \"脚本帮助手册_自定义API\" {\"plugin_name\":\"isc_apic_script\"} callback=sql_helper_close",
				caption("isc_apic_script"));
		assertTrue(caption("isc_mq_bill_data_pub_reader").startsWith("isc_online_helper_view \"脚本帮助手册_消息发布前处理脚本\""));
		assertTrue(caption("VC").startsWith("isc_online_helper_view \"脚本帮助手册_值转换规则\""));
		assertTrue(caption("other").startsWith("isc_online_helper_view \"脚本帮助手册_所有脚本场景\""));
		assertTrue(caption("isc_portal_advertising").startsWith("isc_online_helper_view \"帮助手册\""));
		FormView view = IscOnlineHelperPluginTest.open("help.IscShowHelperFormPlugin");
		// Closing the inner manual must also close the helper that opened it.
		FormView manual = Host.act(view, "focus:isc_online_helper_view");
		manual.close();
		assertTrue(view.isClosed());
	}
}
