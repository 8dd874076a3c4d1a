/*
 * Plays the external connection config form and list plugins over ext.json. It checks field
 * rights, saving, the disable-before-change flow, connection tests and the port-to-protocol rule
 * through the journal and the store. open loads one config by pk into the isc_cn_web_api form.
 * Setting the interface_center.user.type property to admin makes the fields editable, and the
 * property is cleared after each test so it does not carry into the next.
 */
package kd.isc.iscb.formplugin.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class ExternalCnConfigFormPluginTest {
	@AfterEach
	void noAdmin() {
		System.clearProperty("interface_center.user.type");
	}

	/** The config of that id in the type's form. */
	private static FormView open(long pk, String... actions) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of("ext.ExternalCnConfigFormPlugin",
				"--form", "isc_cn_web_api", "--pk", String.valueOf(pk), "--data", "src/test/resources/ext/ext.json"), Stream.of(actions))
				.toArray(String[]::new));
	}

	@Test
	void fieldRightsTestButtonAndPrefillInTheIntegration() throws Exception {
		// Without the admin property, 104 opens with number and database type locked and the test
		// button hidden, and server_ip is never enabled.
		open(104);
		assertTrue(Journal.texts("control").containsAll(List.of("number: enabled=false", "database_type: enabled=false",
				"test_connection: visible=false")));
		assertFalse(Journal.texts("control").contains("server_ip: enabled=true"));
		System.setProperty("interface_center.user.type", "admin");
		// As admin, 101's fields are enabled and the test button stays visible.
		open(101);
		assertTrue(Journal.texts("control").containsAll(List.of("number: enabled=true", "server_ip: enabled=true", "max_tps: enabled=true")));
		assertFalse(Journal.texts("control").contains("test_connection: visible=false"));

		// opened from the integration (app iscb): a config not enabled shows the name and server of its connection
		FormView list = ExternalCnConfigListPluginTest.run("--app", "iscb", "link:number=3", "focus:isc_cn_web_api");
		assertTrue(Journal.texts("control").containsAll(List.of("bar_modify: visible=false", "bar_disable: visible=false")));
		assertEquals("集成连接", list.getModel().getValue("name"));
		assertEquals("10.0.0.8", list.getModel().getValue("server_ip"));
		// Row 0's config is enabled, so it keeps its own name.
		FormView enabled = ExternalCnConfigListPluginTest.run("--app", "iscb", "link:number=0", "focus:isc_cn_web_api");
		assertEquals("系统A", enabled.getModel().getValue("name"));
	}

	@Test
	void saveChecksNumbersAndOpensTheTypeForm() throws Exception {
		// A number already used in connection configs or in data sources is refused with an error
		// naming where it exists. cn_new saves, but the state set before the save is not kept.
		FormView view = ExternalCnConfigListPluginTest.run("op:new", "focus:isc_cn_config", "set:number=link_x", "op:save", "set:number=ds_x",
				"op:save", "set:number=cn_new", "set:database_type=11", "set:state=S", "op:save");
		assertEquals(List.of("保存link_x,编码在【集成管理】->【连接管理】->【连接配置】中已存在。", "保存ds_x,编码在【集成管理】->【连接管理】->【数据源管理】中已存在。"),
				Journal.texts("error"));
		Object id = view.getModel().getValue("id");
		assertEquals(null, Store.get("isc_cn_config", id).get("state"));
		// After the save, the type form opens for the new id in the current form, in VIEW status,
		// with the disable button shown.
		assertTrue(Journal.texts("open").contains("isc_cn_web_api pk=" + id));
		assertEquals("InCurrentForm", Host.shown(view).get(0).getOpenStyle().getShowType().name());
		assertEquals(List.of("VIEW"), Journal.texts("status"));
		assertTrue(Journal.texts("control").contains("bar_disable: visible=true"));
	}

	@Test
	void anEnabledConfigIsDisabledBeforeItChanges() throws Exception {
		// Saving enabled config 101 asks to disable it first. Yes disables it and asks for another
		// save, and that save clears the state set to F.
		FormView view = open(101, "op:save", "confirm:disable_cn_config=Yes");
		assertEquals("[disable_cn_config] 连接配置禁用后才能保存，是否禁用？", Journal.last("confirm"));
		assertEquals("连接配置已禁用，请再次尝试保存。", Journal.last("message"));
		assertEquals("0", Store.get("isc_cn_config", 101L).get("enable"));
		Host.act(view, "set:state=F");
		Host.act(view, "op:save");
		assertEquals(null, Store.get("isc_cn_config", 101L).get("state"));

		// From the list, modify of enabled row 0 asks the same question. Yes disables the config
		// and reports success, and no status change is journaled.
		ExternalCnConfigListPluginTest.run("link:number=0", "focus:isc_cn_web_api", "op:modify", "confirm:disable_cn_config=Yes");
		assertEquals("[disable_cn_config] 连接配置禁用后才能修改，是否禁用？", Journal.last("confirm"));
		assertEquals("禁用成功。", Journal.last("success"));
		assertEquals("0", Store.get("isc_cn_config", 101L).get("enable"));
		assertTrue(Journal.texts("status").isEmpty());
	}

	@Test
	void testRunsOnlyOnTheSavedEnabledConfigOfAPublishedType() throws Exception {
		// Config 101 is saved, enabled and of a published type, so the test passes and stores
		// state S. A name change still allows the test, but a changed server asks for a save
		// first.
		FormView view = open(101, "op:test");
		assertEquals("测试成功！", Journal.last("success"));
		assertEquals("S", Store.get("isc_cn_config", 101L).get("state"));
		Host.act(view, "set:name=改名");
		Host.act(view, "op:test");
		assertEquals(2, Journal.texts("success").size());
		Host.act(view, "set:server_ip=10.9.9.9");
		Host.act(view, "op:test");
		assertEquals("请先保存数据。", Journal.last("tip"));
		// 102's type is not published, 103 fails the test and stores state F, and 104 is not
		// enabled.
		open(102, "op:test");
		assertEquals("请在开放平台->第三方接口->外部系统->系统类型，执行启用/禁用操作，将连接类型发布到集成管理，再执行测试。", Journal.last("tip"));
		open(103, "op:test");
		assertEquals("F", Store.get("isc_cn_config", 103L).get("state"));
		open(104, "op:test");
		assertEquals("请先启用外部系统配置，再执行测试。", Journal.last("tip"));
	}

	@Test
	void portSetsTheProtocolAndPlainHttpIsWarned() throws Exception {
		// Port 443 sets https with no message. Port 80 sets http and warns, and port 8080 also
		// gives http.
		FormView view = open(101, "set:server_port=443");
		assertEquals("https", view.getModel().getValue("http_protocal"));
		assertTrue(Journal.texts("message").isEmpty());
		Host.act(view, "set:server_port=80");
		assertEquals("http", view.getModel().getValue("http_protocal"));
		assertEquals("http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。", Journal.last("message"));
		Host.act(view, "set:server_port=8080");
		assertEquals("http", view.getModel().getValue("http_protocal"));
	}
}
