/*
 * Replays scripted user actions against the external connection-config list plugin and checks what
 * it leaves in the journal, the record store and the licence cache. Each test calls run, which
 * plays the plugin in list mode over the ext.json data set and appends the test's own actions,
 * such as "select:", "op:" and "link:". The user-type system property is shared global state. One
 * test switches to admin part-way through, and noAdmin clears the property after every test so the
 * next one starts as an ordinary user.
 */
package kd.isc.iscb.formplugin.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;

class ExternalCnConfigListPluginTest {
	@AfterEach
	void noAdmin() {
		// Clearing rather than resetting to a value matters: without the property the plugins take
		// the non-admin path that the first half of each test expects.
		System.clearProperty("interface_center.user.type");
	}

	/**
	 * Console output goes to a null stream, so assertions read only the journal and the store. The
	 * plugin name, list mode and data file always come first, ahead of the caller's actions.
	 */
	static FormView run(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of("ext.ExternalCnConfigListPlugin",
				"--list", "--data", "src/test/resources/ext/ext.json"), Stream.of(args)).toArray(String[]::new));
	}

	@Test
	void testsTheSelectedConfigAndKeepsItsState() throws Exception {
		// Four configs go through "test" in one play. The assertions below show a different
		// outcome per config: 101 succeeds and stores state S, 103 fails its test script and
		// stores F, and 102 keeps a null state.
		run("select:101", "op:test", "select:102", "op:test", "select:103", "op:test", "select:104", "op:test");
		assertEquals("测试成功.", Journal.last("success"));
		assertEquals("S", Store.get("isc_cn_config", 101L).get("state"));
		assertTrue(Journal.texts("tip").contains("请在开放平台->第三方接口->外部系统->系统类型，执行启用/禁用操作，将连接类型发布到集成管理，再执行测试。"));
		assertTrue(Journal.texts("open").stream().anyMatch(s -> s.startsWith("isc_biz_message {\"message\":\"连接（cn_c）测试失败：测试脚本返回false。\"")));
		assertEquals("F", Store.get("isc_cn_config", 103L).get("state"));
		assertEquals("请先启用外部系统配置，再执行测试。", Journal.last("tip"));
		assertEquals(null, Store.get("isc_cn_config", 102L).get("state"));
	}

	@Test
	void toolbarLinkTypeListAndLicenceAfterDelete() throws Exception {
		// A non-admin following the link on row number 1 sees the new and delete buttons hidden,
		// and the row's form opens for pk 102.
		run("link:number=1");
		assertTrue(Journal.texts("control").containsAll(List.of("tblnew: visible=false", "tbldel: visible=false")));
		assertEquals("isc_plain_form pk=102", Journal.texts("open").get(0));
		// The property is read during the next play, so it must be set before run is called, not
		// after.
		System.setProperty("interface_center.user.type", "admin");
		run("op:connection_type");
		assertTrue(Journal.texts("control").contains("tblnew: visible=true"));
		assertEquals("list isc_connection_type_x filter=[id != -1]", Journal.texts("open").get(0));

		// The tenant is captured before the delete, so assertNotSame can show that deleting a
		// config replaces the cached tenant object rather than leaving the old one in place.
		TenantInfo before = LicenseCache.getTenant();
		run("select:104", "op:delete");
		assertTrue(Journal.texts("deleted").contains("isc_cn_config#104"));
		TenantInfo after = LicenseCache.getTenant();
		assertNotSame(before, after);
		// After 104 is removed, the business-dedicated group holds 101, 102 and 103 in that order,
		// and 101 carries licence serial 0 and has no licence.
		Map<Long, ConnectionInfo> configs = after.getCurrentAccount().getGroups().get(GroupCategory.BIZ_DEDICATED).getConnections();
		assertEquals(List.of(101L, 102L, 103L), List.copyOf(configs.keySet()));
		assertEquals(0, configs.get(101L).getLicenseSN());
		assertFalse(IscLicenseUtil.hasLicense(101L));
	}
}
