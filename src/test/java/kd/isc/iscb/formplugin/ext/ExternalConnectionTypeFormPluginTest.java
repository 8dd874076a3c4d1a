/*
 * Drives the connection-type form plugin on isc_connection_type_x and covers four areas: toolbar
 * visibility by user type, script editors that return their result through close callbacks, checks
 * on the factory class and config form as the fields change, and the checks made on save. open
 * plays the plugin over ext.json with the form id fixed. Later steps go to the returned view
 * through Host.act, so a test can keep working on one form. Two pieces of global state are shared
 * between tests: the user-type property and the DatabaseType environment. Both are reset after
 * each test.
 */
package kd.isc.iscb.formplugin.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;

class ExternalConnectionTypeFormPluginTest {
	/** A message queue server's connector factory. */
	public static class MqFactory implements MessageQueueServerFactory {
	}

	/**
	 * The web API factory is given by name only, as the value typed into the factory_class field.
	 * Choosing it is what makes the script_extension control visible.
	 */
	private static final String WEB_API = "kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory";

	@AfterEach
	void noAdmin() {
		System.clearProperty("interface_center.user.type");
		// Tests here change which factory a type number resolves to. Resetting the environment
		// keeps a swapped factory from reaching the next test.
		DatabaseType.resetEnvironment();
	}

	private static FormView open(String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), Stream.concat(Stream.of("ext.ExternalConnectionTypeFormPlugin",
				"--data", "src/test/resources/ext/ext.json", "--form", "isc_connection_type_x"), Stream.of(args)).toArray(String[]::new));
	}

	@Test
	void adminToolbarAndScriptEditors() throws Exception {
		// As a non-admin, stored type 12 opens with modify and save hidden.
		open("--pk", "12");
		assertTrue(Journal.texts("control").containsAll(List.of("bar_modify: visible=false", "bar_save: visible=false")));
		System.setProperty("interface_center.user.type", "admin");
		// Each "close:callback=json" step hands the editor's result back to the form. The
		// assertions below show how that result is split: the remark goes to the visible field and
		// the editor field, and the script goes to the matching _tag field. For example, remark
		// "新" and script "true" give test_script "新" and test_script_tag "true".
		FormView view = open("--pk", "11", "click:test_script_editor", "close:get_test_script={\"remark\":\"新\",\"script\":\"true\"}",
				"click:login_script_editor", "close:get_login_script={\"remark\":\"登录\",\"script\":\"1\"}");
		assertTrue(Journal.texts("control").contains("bar_modify: visible=true"));
		// The test-script editor opens with the stored remark and script. The login-script editor
		// opens with only its field name, since type 11 has no stored login script.
		assertTrue(Journal.texts("open").containsAll(List.of("isc_script_editor \"测试脚本编辑\" {\"field\":\"test_script\",\"remark\":"
				+ "\"服务器IP须为本机\",\"script\":\"link.server_ip == '127.0.0.1'\"} callback=get_test_script",
				"isc_script_editor \"登录脚本编辑\" {\"field\":\"login_script\"} callback=get_login_script")));
		assertEquals(List.of("新", "true", "新"), List.of(view.getModel().getValue("test_script"), view.getModel().getValue("test_script_tag"),
				view.getModel().getValue("test_script_editor")));
		assertEquals("1", view.getModel().getValue("login_script_tag"));
		assertEquals("登录", view.getModel().getValue("login_script_editor"));

		// Under app iscb, the list hides bar_modify even for an admin. That is why the filtered
		// journal shows it visible from the form play and then hidden from this one.
		ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "ext.ExternalConnectionTypeListPlugin", "--list", "--app", "iscb",
				"--data", "src/test/resources/ext/ext.json", "link:number=0");
		// the admin's modify button is hidden again in the integration (app iscb)
		assertEquals(List.of("bar_modify: visible=true", "bar_modify: visible=false"),
				Journal.texts("control").stream().filter(c -> c.startsWith("bar_modify")).collect(java.util.stream.Collectors.toList()));
	}

	@Test
	void factoryClassAndConfigFormAreChecked() throws Exception {
		// java.lang.String implements neither factory interface, so the error names both of the
		// accepted ones.
		FormView view = open("--pk", "11", "set:factory_class=java.lang.String");
		assertEquals("连接器工厂类必须实现业务系统接口（kd.isc.iscb.platform.core.connector.ConnectionFactory）或消息服务器接口"
				+ "（kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory）", Journal.last("error"));
		// An unknown class name gives the class-not-found error instead of the interface error.
		Host.act(view, "set:factory_class=no.Such");
		assertEquals("根据连接器工厂类路径未找到该类，错误信息：类(no.Such)不存在：no.Such", Journal.last("error"));
		// The duplicate-number error for InternalRabbit only appears once a message-queue factory
		// is set while that number is in the field.
		Host.act(view, "set:number=InternalRabbit");
		Host.act(view, "set:factory_class=" + MqFactory.class.getName());
		assertEquals("InternalRabbit: “编码”已存在，请修改。", Journal.last("error"));
		Host.act(view, "set:number=my_mq");
		// A JDBC factory hides the script extension, the web API factory shows it, and an empty
		// class hides the login-script editor.
		Host.act(view, "set:factory_class=" + JdbcConnectionFactory.class.getName());
		assertEquals("script_extension: visible=false", Journal.last("control"));
		Host.act(view, "set:factory_class=" + WEB_API);
		assertEquals("script_extension: visible=true", Journal.last("control"));
		Host.act(view, "set:factory_class=");
		assertTrue(Journal.texts("control").contains("login_script_editor: visible=false"));

		// A config form that is not built on the isc_cn_config template is refused with a message
		// and the field is cleared to "". A form built on that template, such as isc_cn_web_api,
		// is kept.
		Host.act(view, "set:config_form=isc_plain_form");
		assertEquals("配置表单错误，只能使用继承了[isc_cn_config]模板的表单界面", Journal.last("message"));
		assertEquals("", view.getModel().getValue("config_form"));
		Host.act(view, "set:config_form=isc_cn_web_api");
		assertEquals("isc_cn_web_api", view.getModel().getValue("config_form"));
	}

	@Test
	void openingKeepsTheStoredFactoryClass() throws Exception {
		// Opening the form must not overwrite the stored factory class with a default.
		FormView view = open("--pk", "12");
		assertEquals(JdbcConnectionFactory.class.getName(), view.getModel().getValue("factory_class"));
	}

	@Test
	void saveChecksTheTypeAndResetsTheEnvironment() throws Exception {
		// Saving an enabled type first asks for confirmation to disable it. Answering Yes stores
		// enable as "0" and lets the save go on.
		FormView view = open("--pk", "11", "op:save", "confirm:disable=Yes");
		assertEquals("[disable] 连接类型禁用后才能保存，是否禁用？", Journal.last("confirm"));
		assertEquals("0", Store.get("isc_connection_type_x", 11L).get("enable"));
		// With the test-script tag cleared, save stops with a message. The stored tag keeps its
		// old script.
		Host.act(view, "set:test_script_tag=");
		Host.act(view, "op:save");
		assertEquals("服务器状态测试脚本为空。", Journal.last("message"));
		assertEquals("link.server_ip == '127.0.0.1'", Store.get("isc_connection_type_x", 11L).get("test_script_tag"));
		assertTrue(Journal.last("saved").startsWith("isc_connection_type_x#11 "));

		// Three saves run on a new record. "mysql" clashes with an existing type number, and index
		// 20 clashes with an existing order number. The third save passes both checks but names an
		// interface as the factory class, so creating the factory fails with
		// InstantiationException, which is reported as a tip.
		FormView added = open("--entity", "isc_connection_type_x", "set:number=mysql", "op:save", "set:number=new_api", "set:index=20", "op:save",
				"set:index=5", "set:factory_class=kd.isc.iscb.platform.core.connector.ConnectionFactory", "set:config_form=isc_cn_web_api", "op:save");
		assertEquals(List.of("保存mysql,编码在【集成管理】->【连接管理】->【连接类型】中已存在。", "保存new_api,顺序号(20)在【集成管理】->【连接管理】->【连接类型】中已存在。"),
				Journal.texts("error"));
		assertTrue(Journal.last("tip").startsWith("类型为：new_api的连接类型保存失败，原因：java.lang.InstantiationException"));
		Host.act(added, "set:config_form=");
		// With the config form cleared, save throws instead of reporting a message.
		assertThrows(RuntimeException.class, () -> Host.act(added, "op:save"));
		open("--pk", "12", "op:save");
		// Type 12's config form isc_plain_form has no registered connection config, so save is
		// refused.
		assertEquals("第三方接口：不存在标识为isc_plain_form的连接配置。", Journal.last("error"));
		// Each play starts a new journal, so this checks only that nothing was saved in the pk 12
		// play.
		assertTrue(Journal.texts("saved").isEmpty());

		// a changed factory takes effect once the environment is refreshed
		FormView again = open("--pk", "11");
		// DatabaseType keeps the factory it resolved for my_api. Changing the stored
		// isc_connection_type row directly has no effect until refresh_env rebuilds the
		// environment.
		assertTrue(DatabaseType.get("my_api") instanceof kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory);
		kd.bos.dataentity.entity.DynamicObject type = Store.get("isc_connection_type", 11L);
		type.set("factory_class", JdbcConnectionFactory.class.getName());
		Store.save(type);
		assertFalse(DatabaseType.get("my_api") instanceof JdbcConnectionFactory);
		Host.act(again, "op:refresh_env");
		assertEquals("刷新环境成功。", Journal.last("success"));
		assertTrue(DatabaseType.get("my_api") instanceof JdbcConnectionFactory);
	}
}
